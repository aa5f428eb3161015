/*
 * Factory whose create call builds a new CareRecordDatabase and returns it as the CareRecordStore.
 */
package com.beltalia.emismobile.carerecord.common.database

object GsonProvider {

    @JvmStatic
    fun create(): CareRecordStore =
            CareRecordDatabase()

}
