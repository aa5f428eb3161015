/*
 * Declares how sync code stores appointment sessions and slots: saving, inserting and updating
 * slots, linking services to a session, negating slot ids, tracking slot sync failures, deleting
 * patients and listing patients without slots.
 */
package com.beltalia.emismobile.syncmanager.database

import com.beltalia.emismobile.entities.AppointmentSession
import com.beltalia.emismobile.entities.AppointmentSessionService
import com.beltalia.emismobile.entities.Slot

/**
 * Interface for appointment session and slot CRUD operations.
 */
interface AppointmentSlotStore {
    fun findIdByColumns(tableName:String, autoincrementColumnName:String, columnName:Array<String>, columnValue:Array<String>):Int
    /**
     * Needs the session id as well as the slot id and returns Int?, whereas
     * negateSlotIdInLocalTables takes only the slot id and returns a plain Int.
     */
    fun negateSlotId(apptSessionId: Int, slotId: Int):Int?
    fun saveSession(session: AppointmentSession):Int?
    fun saveSlot(slot: Slot):Int?
    fun saveSlots(slots:List<Slot>)
    fun getSyncFailedSlots(apptSessionId:Int):List<Slot>
    fun clearSlots()
    fun saveSessionServices(sessionId:Int, serviceIds:List<AppointmentSessionService>)
    fun clearSlotSyncFailures()
    fun updateSlots(slots:List<Slot>)
    fun updateSlot(slot:Slot):Int?
    fun negateSlotIdInLocalTables(slotId:Int):Int
    fun deleteOrphanSlotAttended():Int?
    fun deletePatients(patientIds:List<Int>):Int?
    fun insertSlot(slot:Slot):Int?
    fun markSlotSyncFailed(slotId: Int):Int?
    fun getPatientIdsWithoutSlots():List<Int>
}
