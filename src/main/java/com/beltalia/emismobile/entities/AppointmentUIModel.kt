package com.beltalia.emismobile.entities

class AppointmentUIModel {
    private var session: AppointmentSession? = null
    private var slot: Slot? = null
    private var available: Boolean = false
    private var comments: String? = null

    override fun equals(other: Any?): Boolean {
        if (other is AppointmentUIModel) {
            if (this.slot != other.slot) {
                return false
            }
            // When this session is null, the safe call gives null rather than false, so the
            // session comparison is skipped.
            if (this.session?.equals(other.session) == false) {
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
