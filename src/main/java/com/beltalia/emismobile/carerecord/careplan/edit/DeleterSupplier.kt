/*
 * Returns a CareRecordStore from GsonProvider.create() on each invoke, the same call the delete
 * dialog makes, and exposes a static INSTANCE.
 */
package com.beltalia.emismobile.carerecord.careplan.edit

import com.beltalia.emismobile.carerecord.common.database.CareRecordStore
import com.beltalia.emismobile.carerecord.common.database.GsonProvider

private class DeleterSupplier : Function0<CareRecordStore> {

    override fun invoke(): CareRecordStore = GsonProvider.create()

    companion object {
        @JvmField
        val INSTANCE = DeleterSupplier()
    }
}
