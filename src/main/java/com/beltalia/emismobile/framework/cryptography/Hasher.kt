/*
 * Wraps MessageDigest to hash strings with SHA-1, SHA-256 or MD5, and returns null when the
 * algorithm is unavailable.
 */
package com.beltalia.emismobile.framework.cryptography

import android.util.Base64

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Hasher {
    fun sha1Base64(text: String): String? {
         return try {
            val digest = MessageDigest.getInstance("SHA-1")
            // SHA-1 hashes the UTF-16LE bytes, two per character, so its result differs from a
            // hash of the UTF-8 bytes of the same text.
            digest.update(text.toByteArray(Charsets.UTF_16LE))
            // With Base64.DEFAULT the encoded string ends in a line break.
            Base64.encodeToString(digest.digest(), Base64.DEFAULT)
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }

    fun sha256(text: String): ByteArray? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            // toByteArray() encodes as UTF-8 here, unlike sha1Base64.
            digest.update(text.toByteArray())
            digest.digest()
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }

    fun md5(text: String) : ByteArray? {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(text.toByteArray())
            digest.digest()
        } catch (e: NoSuchAlgorithmException) {
            null
        }
    }

}
