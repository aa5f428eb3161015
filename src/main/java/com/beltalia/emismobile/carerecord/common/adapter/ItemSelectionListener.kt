/*
 * Callback for a row being selected, a value being picked, or an item being changed.
 */
package com.beltalia.emismobile.carerecord.common.adapter

import android.os.Parcelable

interface ItemSelectionListener {
    fun onItemSelected(position:Int, item: Parcelable)
    fun onValueSelected(item: Parcelable)
    fun onItemChanged(position:Int, item: Parcelable)
}
