package com.beltalia.emismobile.appointments;

/**
 * Property ids notified by the appointment notes bindings.
 */
public final class AppointmentFlags {
    /**
     * Ids passed to notifyPropertyChanged. They are not the dirtyFlags bits used by the bindings.
     */
    public static final int NOTES = 1;
    public static final int FRAGMENT = 2;
    public static final int PATIENT = 8;
    public static final int SLOT = 10;
}
