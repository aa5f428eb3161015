package com.beltalia.emismobile.framework.util

import android.content.Context
import java.io.IOException
import java.io.InputStream

/**
 * Helper class for reading text content from Android assets.
 */
object AssetTextReader {

    /**
     * Reads the content of an asset file and returns it as a string.
     *
     * @param context The context to use for accessing assets.
     * @param fileName The name of the asset file to read.
     * @return The content of the file as a string, or null if the file could not be read.
     */
    fun readAsset(context: Context, fileName: String?): String? {
        var inputStream: InputStream? = null
        try {
            // A null fileName returns null without touching the assets.
            inputStream = fileName?.let { context.assets.open(it) }
            // The buffer is sized by available() and filled by a single read call.
            val size = inputStream?.available()
            var buffer = size?.let { ByteArray(it) }

            if (inputStream != null && buffer != null) {
                inputStream.read(buffer)
            }
            if (buffer == null) {
                return null
            }

            // Decoded with the platform default charset, which is UTF-8 on Android.
            return String(buffer)
        } catch (e1: IOException) {
            // A missing or unreadable asset gives null rather than an exception.
            return null
        } finally {
            try {
                inputStream?.close()
            } catch (e2: IOException) {
            }
        }
    }
}
