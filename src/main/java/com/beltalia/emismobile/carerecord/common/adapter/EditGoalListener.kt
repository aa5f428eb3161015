/*
 * Callback reporting a goal edit with its position, name, record id and source item.
 */
package com.beltalia.emismobile.carerecord.common.adapter

import com.beltalia.emismobile.entities.careplan.EditGoalChildUIModel

interface EditGoalListener {
    fun onGoalEdited(position:Int, name: String?, careRecordId: String?, fromItem: EditGoalChildUIModel?)
}
