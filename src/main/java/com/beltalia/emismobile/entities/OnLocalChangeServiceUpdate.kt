/*
 * Serializable callback passing consultation and schedule ids plus an untyped selection.
 */
package com.beltalia.emismobile.entities

import java.io.Serializable

interface OnLocalChangeServiceUpdate : Serializable {
    fun onServiceUpdate(consultationId: String?, scheduleId: String?, selected: Any?)
}
