/*
 * Declares an empty class whose only member is an empty companion object.
 */
package com.beltalia.emismobile.carerecord.common.util

class CareRecordUtilCompanion {
    companion object
}
