package com.beltalia.emismobile.framework.cryptography

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HasherTest {
    @Test
    fun offlineCredentialHashIsBase64Sha1OfUtf16LeText() {
        // The stored offline credential of "user|pw": SHA-1 over UTF-16LE bytes, Base64 with a newline.
        val expected = java.util.Base64.getEncoder().encodeToString(
            java.security.MessageDigest.getInstance("SHA-1").digest("user|pw".toByteArray(Charsets.UTF_16LE))) + "\n"
        assertEquals(expected, Hasher.sha1Base64("user|pw"))
    }
}
