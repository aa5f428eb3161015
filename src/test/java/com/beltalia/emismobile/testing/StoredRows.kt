package com.beltalia.emismobile.testing

import android.content.ContentValues
import com.beltalia.emismobile.carerecord.common.database.GsonProvider
import com.beltalia.emismobile.carerecord.common.util.CareRecordCache
import com.beltalia.emismobile.entities.User
import com.beltalia.emismobile.framework.database.DatabaseAccessor
import com.beltalia.emismobile.framework.util.UserSessionCache

/** A row put straight into this test's database, each value as text. */
fun row(table: String, vararg values: Pair<String, Any>) =
    DatabaseAccessor.insertRow(table, null, ContentValues().apply { values.forEach { (k, v) -> put(k, v.toString()) } })

/** Nurse One signed in, with patient 7 (Ann Smith) on slot 70 in this test's database. */
fun storedPatient() {
    FakeAndroidKeyStore.install()
    GsonProvider.create() // the store opens this test's database, as login does before any screen
    UserSessionCache.user = User().apply { userId = 501; userName = "nurse.one" }
    row("Patient", "PatientId" to 7, "Name" to "Ann Smith")
    row("Slot", "SlotId" to 70, "PatientId" to 7)
    CareRecordCache.clearAll()
}
