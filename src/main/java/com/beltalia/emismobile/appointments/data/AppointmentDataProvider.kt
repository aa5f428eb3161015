/*
 * Gives callers an AppointmentDataSource, a new AppointmentSqliteStore on each call.
 */
package com.beltalia.emismobile.appointments.data

object AppointmentDataProvider {
    @JvmStatic
    fun createDataSource(): AppointmentDataSource = AppointmentSqliteStore()
}
