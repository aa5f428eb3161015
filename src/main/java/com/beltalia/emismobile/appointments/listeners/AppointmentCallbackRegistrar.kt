/*
 * Adds or removes AppointmentCallback listeners, whose onMessage receives string messages.
 */
package com.beltalia.emismobile.appointments.listeners

/**
 * Callback registrar
 */
interface AppointmentCallbackRegistrar {
    fun addListener(listener: AppointmentCallback)
    fun removeListener(listener: AppointmentCallback)
}
