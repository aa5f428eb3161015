/*
 * ViewModel holding one observable Boolean flag, which starts with no value set.
 */
package com.beltalia.emismobile.framework.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class FlagViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
    var flag = MutableLiveData<Boolean>()
}
