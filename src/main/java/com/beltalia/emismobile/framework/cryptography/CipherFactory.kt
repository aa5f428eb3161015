/*
 * Builds an AES-CBC decryption cipher with PKCS5 padding from two strings, deriving both the key
 * and the IV by hashing.
 */
package com.beltalia.emismobile.framework.cryptography

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CipherFactory {
    fun createDecryptCipher(encryptionKey: String, ivKey: String): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key is the SHA-256 of both strings joined by a separator, so its 32 bytes select
        // AES-256.
        val keyValue = Hasher.sha256("${encryptionKey}||${ivKey}")
        val keyspec = SecretKeySpec(keyValue, "AES")
        // MD5 gives 16 bytes, which matches the AES block size that CBC needs for its IV.
        val iv = Hasher.md5(ivKey)
        cipher.init(Cipher.DECRYPT_MODE, keyspec, IvParameterSpec(iv))
        return cipher
    }
}
