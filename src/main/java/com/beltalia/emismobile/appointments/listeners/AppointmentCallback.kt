package com.beltalia.emismobile.appointments.listeners

/**
 * Callback that receives a message
 */
interface AppointmentCallback {
    /**
     * Called with each message the registrar delivers while this listener is added.
     */
    fun onMessage(message: String)
}
