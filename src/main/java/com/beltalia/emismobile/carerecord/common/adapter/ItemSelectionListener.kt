package com.beltalia.emismobile.carerecord.common.adapter

import android.os.Parcelable

/**
 * Selection callbacks carrying Parcelable items. onValueSelected alone receives no position.
 */
interface ItemSelectionListener {
    fun onItemSelected2(position:Int, item: Parcelable)
    /** The same selection under the name most adapters call. */
    fun onItemSelected(position: Int, item: Parcelable) = onItemSelected2(position, item)
    fun onValueSelected(item: Parcelable)
    fun onItemChanged(position:Int, item: Parcelable)
}
