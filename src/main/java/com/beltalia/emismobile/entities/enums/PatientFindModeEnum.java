/*
 * Maps each find mode to a fixed digit string and back; fromString compares the text with each
 * constant's string in declaration order, so "3" gives ALL_INACTIVE_PATIENTS.
 */
package com.beltalia.emismobile.entities.enums;

public enum PatientFindModeEnum {
    ALL_PATIENTS("1"),
    ALL_ACTIVE_PATIENTS("2"),
    ALL_INACTIVE_PATIENTS("3"),
    ALL_ARCHIVED_PATIENTS("4"),
    ALL_ACTIVE_AND_LEFT_PATIENTS("5"),
    ALL_ACTIVE_AND_DEAD_PATIENTS("6");

    public final String value;

    PatientFindModeEnum(String value) {
        this.value = value;
    }

    public static PatientFindModeEnum fromString(String s) {
        if (s != null) {
            for (PatientFindModeEnum patientFindModeEnum : PatientFindModeEnum.values()) {
                if (s.equalsIgnoreCase(patientFindModeEnum.value)) {
                    return patientFindModeEnum;
                }
            }
        }
        // Reached for null and for any text that matches no constant, such as "7".
        throw new IllegalArgumentException("No constant with text " + s + " found");
    }
}
