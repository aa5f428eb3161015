/*
 * Decodes Base64 text into a UTF-8 string or into raw bytes, and treats null input as empty.
 */
package com.beltalia.emismobile.framework.cryptography

import android.util.Base64

object StringCodec
{
    fun decodeToString(source: String?): String {
        return String(Base64.decode(source ?: "", Base64.DEFAULT), Charsets.UTF_8)
    }

    fun decodeToBytes(source: String?): ByteArray {
        return Base64.decode(source ?: "", Base64.DEFAULT)
    }
}
