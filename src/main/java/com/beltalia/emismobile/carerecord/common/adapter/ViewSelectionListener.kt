/*
 * Callback passing the clicked view together with its selected Parcelable item.
 */
package com.beltalia.emismobile.carerecord.common.adapter

import android.os.Parcelable
import android.view.View

interface ViewSelectionListener {
    fun onViewItemSelected(view: View, item: Parcelable)
}
