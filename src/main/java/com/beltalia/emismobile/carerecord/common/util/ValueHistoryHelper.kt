/*
 * Builds coloured display text and groups recorded values under template keys by matching codes.
 * buildColouredString shows the text in the primary colour, or the fallback in the fallback colour
 * when the text is null or empty. buildCodeHistoryMap compares every template code with every
 * value entry and collects one history value per match.
 */
package com.beltalia.emismobile.carerecord.common.util

import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import com.beltalia.emismobile.carerecord.CareRecordResources
import com.beltalia.emismobile.entities.ValueEntry
import com.beltalia.emismobile.entities.templates.Code
import com.beltalia.emismobile.entities.templates.CodeHistoryValue
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.util.AppUtils

object ValueHistoryHelper {
    @JvmStatic
    fun buildColouredString(text: String?, fallback: String?): SpannableString {
        // With no application context the string is returned without any colour span.
        val appContext = EMISMobileApplication.getInstance()?.appContext
        return if (text != null && !TextUtils.isEmpty(text)) {
            SpannableString(text).apply {
                appContext?.let {
                    setSpan(ForegroundColorSpan(ContextCompat.getColor(it, CareRecordResources.ColorResources.primaryText)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        } else {
            SpannableString(fallback).apply {
                appContext?.let {
                    setSpan(ForegroundColorSpan(ContextCompat.getColor(it, CareRecordResources.ColorResources.fallbackText)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    @JvmStatic
    fun buildCodeHistoryMap(valueCodes: HashMap<String, ArrayList<Code>>, valueEntries: ArrayList<ValueEntry>?): HashMap<String, ArrayList<CodeHistoryValue>> {
        val codeHistoryMap = HashMap<String, ArrayList<CodeHistoryValue>>()
        // A null or empty entry list gives an empty map.
        if (valueEntries != null && valueEntries.size > 0) {
            for ((key, codes) in valueCodes) {
                val newList = ArrayList<CodeHistoryValue>()
                // Every code is checked against every entry, so an entry matching two codes under
                // one key is added twice, in code order and then entry order.
                codes.forEach { item ->
                    valueEntries.forEach { entry ->
                        entry?.let {
                            // Match on the code, or on the SNOMED concept id when both have one
                            if (item.code == it.code ||
                                (AppUtils.isNotEmpty(item.snomedConceptId) && AppUtils.isNotEmpty(it.snomedConceptId) &&
                                        item.snomedConceptId == it.snomedConceptId)) {
                                // Code and SNOMED id come from the template code, and value, units
                                // and date from the matched entry.
                                newList.add(CodeHistoryValue(item.code, it.value, it.units, it.date, item.snomedConceptId))
                            }
                        }
                    }
                }
                // Keys with no matching entries are left out of the map rather than given an empty
                // list.
                if (newList.size > 0 && key != null) {
                    codeHistoryMap[key] = newList
                }
            }
        }
        return codeHistoryMap
    }
}
