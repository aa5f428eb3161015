/*
 * Checks that starting the manifest's Application leaves a unique id, a device key derived from
 * it, and an encrypted store opened with that key that holds the three expected tables. It also
 * checks that the native text helper turns RTF into HTML.
 */
package com.beltalia.emismobile.framework.application

import com.beltalia.emismobile.framework.cryptography.KeyGenerator
import com.beltalia.emismobile.framework.database.DatabaseOpenHelper
import com.beltalia.emismobile.framework.util.TextInformationHelper
import com.beltalia.emismobile.framework.util.UniqueIdProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manifest's Application starts: native-lib, unique id, and the store built from the patch asset. */
@RunWith(RobolectricTestRunner::class)
class ApplicationStartTest {
    @Test
    fun startCreatesTheStoreFromThePatchAssetWithTheDeviceKey() {
        val app = EMISMobileApplication.getInstance()!!
        val uniqueId = UniqueIdProvider.uniqueId!!
        val key = KeyGenerator.getKey(uniqueId)
        // The key is 64 lowercase hex digits, which is 32 bytes, and a different id gives a
        // different key.
        assertTrue(key.matches(Regex("[0-9a-f]{64}")))
        assertNotEquals(key, KeyGenerator.getKey(uniqueId + "x"))

        val db = app.databaseHelper!!.getWritableDatabase(key)
        val cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN (?, ?, ?)",
            arrayOf("User", "LoginAudit", "CDBCache"))
        // All three names must come back from sqlite_master, so each table exists in the store.
        assertEquals(3, cursor.count)
        cursor.close()
        assertTrue(DatabaseOpenHelper.getInstance() === app.databaseHelper)
    }

    @Test
    fun nativeConverterTurnsRtfIntoHtml() {
        val rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\b Caf\\'e9\\b0  <ok>\\par next}"
        // The bytes are read as ISO-8859-1, so \'e9 appears as é, the < and > are escaped, and
        // \par becomes <br>.
        val html = String(TextInformationHelper.getHTMLContent(rtf)!!, Charsets.ISO_8859_1)
        assertEquals("<html><body><b>Caf\u00e9</b> &lt;ok&gt;<br>next</body></html>", html)
    }
}
