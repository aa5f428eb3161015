package com.beltalia.emismobile.carerecord.common.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/**
 * The clinical term picker's state, kept across recreation in its saved state.
 */
class ClinicalTermPickerViewModel(val state: SavedStateHandle) : ViewModel()
