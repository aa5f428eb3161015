package com.beltalia.emismobile.framework.util

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.UUID

/**
 * @class UniqueIdProvider
 *
 *
 * This class stores Unique_id that is generataed randomly on first use.
 * This unique_id is saved in a text file in the app's data directory.
 *
 * For example,
 * UUID unique_id will be like this d4f45b9a-ffc1-4834-8fb0-c3dadbf22012
 */
object UniqueIdProvider {

    var uniqueId: String? = null
        private set

    /**
     * Synchronized so two threads on a first run cannot both find the file missing and write
     * different ids.
     */
    @Synchronized
    fun loadOrCreateUniqueId(context: Context) {
        val file = File(context.applicationInfo.dataDir, "UNIQUE_ID")
        try {
            // The file is written once, so the same id is read back on every later launch until
            // app data is cleared.
            if (!file.exists()) {
                val outputStream = FileOutputStream(file)
                outputStream.write(UUID.randomUUID().toString().toByteArray())
                outputStream.close()
            }
            val randomAccessFile = RandomAccessFile(file, "r")
            val bytes = ByteArray(randomAccessFile.length().toInt())
            randomAccessFile.readFully(bytes)
            randomAccessFile.close()
            uniqueId = String(bytes)
        } catch (e: Exception) {
            // Any I/O failure surfaces unchecked, and uniqueId keeps its previous value.
            throw RuntimeException(e)
        }

    }

}
