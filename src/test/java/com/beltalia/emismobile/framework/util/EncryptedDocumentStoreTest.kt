package com.beltalia.emismobile.framework.util

import com.beltalia.emismobile.framework.util.documents.EncryptedDocumentStore
import com.beltalia.emismobile.testing.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Documents are kept encrypted in filesDir and read back only under the same patient, id and kind. */
@RunWith(RobolectricTestRunner::class)
class EncryptedDocumentStoreTest {
    @Test
    fun documentIsStoredEncryptedAndReadBackUnderItsOwnName() {
        FakeAndroidKeyStore.install()
        assert(EncryptedDocumentStore.writeDocument(1001, "att-1", "image-bytes-base64", false))
        val files = RuntimeEnvironment.getApplication().filesDir.listFiles()!!.filter { it.isFile && it.length() > 0 }
        assertFalse(files.any { it.readText(Charsets.ISO_8859_1).contains("image-bytes-base64") })
        assertEquals("image-bytes-base64", EncryptedDocumentStore.readEncryptedDocument(1001, "att-1", false))
        assertNull(EncryptedDocumentStore.readEncryptedDocument(1001, "att-1", true))
        assertNull(EncryptedDocumentStore.readEncryptedDocument(1002, "att-1", false))
    }

    /** A document downloaded again replaces the stored copy. */
    @Test
    fun documentWrittenAgainReadsBackTheNewContent() {
        FakeAndroidKeyStore.install()
        assert(EncryptedDocumentStore.writeDocument(1001, "att-1", "first-version", true))
        assert(EncryptedDocumentStore.writeDocument(1001, "att-1", "second-version", true))
        assertEquals("second-version", EncryptedDocumentStore.readEncryptedDocument(1001, "att-1", true))
    }

    /** A stored photo document whose image is a link, not embedded, gives no picture at either size. */
    @Test
    fun photoDocumentWithALinkedImageGivesNoPicture() {
        val html = "<html><body><img src=\"https://photos.example/heel.jpg\"></body></html>"
        assertEquals(listOf(null, null), listOf(true, false).map { BitmapUtils.extractImageFromHtml(html, 80, 80, it) })
    }
}
