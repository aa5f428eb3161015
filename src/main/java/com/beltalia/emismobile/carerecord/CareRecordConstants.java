/*
 * Holds two public int constants, FIRST_CODE set to 5 and SECOND_CODE set to 9.
 */
package com.beltalia.emismobile.carerecord;

public final class CareRecordConstants {
    public static final int FIRST_CODE = 5;
    public static final int SECOND_CODE = 9;
}
