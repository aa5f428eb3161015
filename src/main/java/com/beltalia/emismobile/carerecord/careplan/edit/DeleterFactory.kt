/*
 * Returns a CareRecordStore from GsonProvider.gsonProvider() on each invoke, and the static
 * INSTANCE lets callers pass it as a function.
 */
package com.beltalia.emismobile.carerecord.careplan.edit

import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider

private class DeleterFactory : Function0<CareRecordStore> {

    override fun invoke(): CareRecordStore = GsonProvider.gsonProvider()

    companion object {
        @JvmField
        val INSTANCE = DeleterFactory()
    }
}
