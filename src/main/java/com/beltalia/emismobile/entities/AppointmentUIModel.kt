/*
 * Groups a session, a slot, an availability flag and comments for one appointment row, and
 * compares them field by field.
 */
package com.beltalia.emismobile.entities

class AppointmentUIModel {
    private var session: AppointmentSession? = null
    private var slot: Slot? = null
    private var available: Boolean = false
    private var comments: String? = null

    /**
     * Uses == on each field, so null slots on both sides match, and the first field that differs
     * returns false.
     */
    override fun equals(other: Any?): Boolean {
        if (other is AppointmentUIModel) {
            if (this.slot != other.slot) {
                return false
            }
            // Sessions are compared even when either one is null.
            if (this.session != other.session) {
                return false
            }
            if (this.comments != other.comments) {
                return false
            }
            if (this.available != other.available) {
                return false
            }
            return true
        }

        return false
    }
}
