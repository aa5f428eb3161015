/*
 * ViewModel exposing its SavedStateHandle, whose values survive process recreation.
 */
package com.beltalia.emismobile.framework.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class StateViewModel(val state: SavedStateHandle) : ViewModel() {
    companion object {
    }

}
