/*
 * Holds state for the annotation screen. Callers post a resource detail and a code into the two
 * LiveData fields, read the component id, configuration data and clear flag from the
 * SavedStateHandle, and write an item list and picker type back into it. Each getter returns null
 * when its key was never set.
 */
package com.beltalia.emismobile.templates.drawingstate

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.beltalia.emismobile.entities.ItemPickerType
import com.beltalia.emismobile.entities.annotation.AnnotationConfigureData
import com.beltalia.emismobile.entities.annotation.AnnotationResourceDetail
import com.beltalia.emismobile.entities.templates.Code

class AnnotationViewModel(val savedStateHandle: SavedStateHandle) : ViewModel() {
    val resourceDetail = MutableLiveData<AnnotationResourceDetail>()
    val code = MutableLiveData<Code>()

    val componentId: String?
        get() {
            return savedStateHandle.get<String>("componentId")
        }

    val configurationData: AnnotationConfigureData?
        get() {
            return savedStateHandle.get<AnnotationConfigureData>("configurationData")
        }

    /**
     * Key casing differs ("componentId" versus "AnnotationClear"), so the key that sets this value
     * must match this spelling exactly.
     */
    val annotationClear: Boolean?
        get() {
            return savedStateHandle.get<Boolean>("AnnotationClear")
        }

    fun setItemList(list: ArrayList<*>?) {
        savedStateHandle["ItemList"] = list
    }

    fun setItemPickerType(type: ItemPickerType?) {
        savedStateHandle["ItemPickerType"] = type
    }

    companion object {

    }
}
