/*
 * Runs fetchNotes on the IO dispatcher, then, back on the caller's context, writes any non-null
 * result to notesInput and localConsultation's notes.
 */
package com.beltalia.emismobile.carerecord.consultation.edit

import com.beltalia.emismobile.framework.util.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AddConsultationFragment.loadNotes() {
    withContext(Dispatchers.IO) {
        fetchNotes()
    }?.let {
        val editable = AppUtils.toEditable(it)
        notesInput?.text = editable
        localConsultation?.notes = editable.toString()
    }
}
