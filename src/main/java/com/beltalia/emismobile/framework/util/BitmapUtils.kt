/*
 * Reads a JPEG from disk, turns it upright according to its EXIF orientation, re-encodes it and
 * stores it in an app-private file encrypted with a Jetpack Security master key. Loading tries
 * that encrypted file first and, if reading it fails, reads a plain file and decrypts it with a
 * cipher built from a document id and hash. It also finds the first img tag in HTML with Jsoup and
 * decodes its base64 data into a full bitmap or a thumbnail. Shared state is only the Keystore
 * master key and the files directory reached through EMISMobileApplication.instance.
 */
package com.beltalia.emismobile.framework.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.util.Base64
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.cryptography.CipherFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

class BitmapUtils {

    companion object {
        private fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
            // Rotation is about the origin and createBitmap re-fits the bounds, so a 4000x3000
            // image turned 90 degrees comes back as 3000x4000; the true flag filters the resampled
            // pixels.
            val matrix = Matrix().apply { postRotate(degrees) }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        private fun readOrientedJpeg(filePath: String?): ByteArray? {
            val bitmap: Bitmap = BitmapFactory.decodeFile(filePath)
            val exifInterface = filePath?.let { ExifInterface(it) }
            val orientation = exifInterface?.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
            // EXIF orientations 6, 3 and 8 need clockwise turns of 90, 180 and 270 degrees; 1,
            // mirrored values and the default 0 for a missing tag keep the bitmap as it is.
            val rotatedBitmap: Bitmap = when (orientation) {
                6 -> rotateBitmap(bitmap, 90f)
                3 -> rotateBitmap(bitmap, 180f)
                8 -> rotateBitmap(bitmap, 270f)
                else -> bitmap// No rotation required.
            }
            val imageBitmapData = ByteArrayOutputStream()

            // Quality 100 re-encodes at the highest JPEG setting, and the output is JPEG whatever
            // format the source file had.
            rotatedBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, imageBitmapData)


            var fileInputStream: InputStream? = null
            try {
                fileInputStream = ByteArrayInputStream(
                    imageBitmapData.toByteArray()
                )
            } catch (e: FileNotFoundException) {
                AnalyticsHelper.logException(e)
                e.printStackTrace()
            }

            // For a ByteArrayInputStream, available() is the full count of unread bytes, so the
            // array matches the compressed image and the single read below fills it.
            val fileBytes: ByteArray? = if (fileInputStream != null) {
                try {
                    ByteArray(fileInputStream.available())
                } catch (e: IOException) {
                    AnalyticsHelper.logException(e)
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }

            try {
                fileInputStream?.read(fileBytes)
            } catch (e: IOException) {
                AnalyticsHelper.logException(e)
                e.printStackTrace()
            }

            return fileBytes
        }

        /**
         * Nothing is written when filePath is null, and the method returns null on every path, so
         * success shows only in the file under filesDir.
         */
        fun encryptToFile(filePath: String?, fileName: String) : ByteArray?{
            val imageBitmapData = readOrientedJpeg(filePath)
            val applicationContext = EMISMobileApplication.instance?.appContext

            if (applicationContext != null) {
                try {
                    val keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC
                    // getOrCreate reuses the same Keystore alias, which is what lets
                    // readEncryptedFile open this file later with the same key.
                    val mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec)
                    if (filePath != null) {
                        val encryptionFile = EncryptedFile.Builder(
                            File(EMISMobileApplication.instance?.appContext?.filesDir, fileName),
                            applicationContext,
                            mainKeyAlias,
                            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                        )
                            .build()
                        val fileContent: ByteArray? = imageBitmapData

                        // EncryptedFile refuses to open output over an existing file, so saving
                        // twice under one name throws here and is only logged by the catch below.
                        encryptionFile.openFileOutput().use { stream ->
                            stream.write(fileContent)

                            stream.flush()
                        }
                    }
                } catch (e: Exception) {
                    AnalyticsHelper.logException(e)
                    e.printStackTrace()
                }
            }
            return null
        }

        /**
         * The plain file is read before the hash is checked, so a null hash still costs a full
         * read and then gives null.
         */
        private fun decryptBytes(documentId: Int?, hash: String?, filePath: String): ByteArray? {
            val fileContent: ByteArray? = readPlainFile(filePath)

            return if (hash != null) {
                try {
                    val encryptCipher =
                        CipherFactory.createDecryptCipher(documentId.toString(), hash)


                    // The whole file is decrypted in one doFinal call; a wrong key, corrupt data
                    // or missing content throws and is turned into null below.
                    return encryptCipher.doFinal(fileContent)

                } catch (e: Exception) {
                    AnalyticsHelper.logException(e)
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }
        }

        // Reads the encrypted copy first and falls back to decrypting the plain file with the document cipher.
        fun loadImageData(documentId: Int?, hash: String?, filePath: String): ByteArray? {
            // The same string serves as a file name under filesDir here and as a full path in
            // decryptBytes.
            val previewBytes = readEncryptedFile(filePath)

            return if (previewBytes == null) {
                decryptBytes(documentId, hash, filePath)
            } else {
                previewBytes
            }
        }

        /**
         * Any failure, such as a missing context or no encrypted file under that name, yields
         * null, which is the signal loadImageData uses to fall back.
         */
        private fun readEncryptedFile(fileName: String): ByteArray? {
            try {
                val applicationContext = EMISMobileApplication.instance?.appContext ?: return null
                val keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC
                val mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec)
                val encryptionFile = EncryptedFile.Builder(
                    File(EMISMobileApplication.instance?.appContext?.filesDir, fileName),
                    applicationContext,
                    mainKeyAlias,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                ).build()
                // Returning from inside use still closes the stream before the bytes reach the
                // caller.
                encryptionFile.openFileInput().use { inputStream ->
                    return inputStream.readBytes()
                }
            } catch (e: Exception) {
                AnalyticsHelper.logException(e)
            }
            return null
        }

        /**
         * A missing file gives null; otherwise the buffer is sized from available() and filled by
         * one read, and the stream is closed in finally.
         */
        private fun readPlainFile(filePath: String): ByteArray? {
            val file = File(filePath)
            var fileInputStream: InputStream? = null
            try {
                fileInputStream = FileInputStream(file)
            } catch (e: FileNotFoundException) {
                AnalyticsHelper.logException(e)
                e.printStackTrace()
            }

            val fileBytes: ByteArray? = if (fileInputStream != null) {
                try {
                    ByteArray(fileInputStream.available())
                } catch (e: IOException) {
                    AnalyticsHelper.logException(e)
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }

            try {
                fileInputStream?.read(fileBytes)
            } catch (e: IOException) {
                AnalyticsHelper.logException(e)
                e.printStackTrace()
            } finally {
                fileInputStream?.close()
            }

            return fileBytes
        }

        fun extractImageFromHtml(
            htmlContent: String,
            photoThumbnailHeight: Int,
            photoThumbnailWidth: Int,
            fullSize:Boolean): Bitmap? {

            val doc: Document = Jsoup.parse(htmlContent)
            val images: Elements = doc.select("img")
            // Only the first img element is ever used; HTML with no images gives null.
            if (images.isNotEmpty() && images.size > 0) {
                val image: Element = images.first()!!
                return if (fullSize) {
                    // For a src such as data:image/png;base64,AAAA, splitting on "base64," leaves
                    // AAAA at index 1.
                    val dataValue = image.attr("src")
                    // Only a data URI containing "base64," holds an image here; any other src
                    // (a link) gives null.
                    dataValue.split("base64,").getOrNull(1)?.let { this.decodeBase64Bitmap(it) }
                } else {
                    val dataValue = image.attr("src")
                    dataValue.split("base64,").getOrNull(1)?.let { decodeBase64Thumbnail(it,
                        photoThumbnailHeight,photoThumbnailWidth) }
                }
            }
            return null
        }

        /**
         * Height and width arrive in that order but are passed to extractThumbnail as width then
         * height.
         */
        private fun decodeBase64Thumbnail(base64EncodedData: String, thumbnailHeight: Int, thumbnailWidth: Int): Bitmap? {
            val decodedBytes = Base64.decode(base64EncodedData, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
            // extractThumbnail scales and centre-crops to the exact size, so an 800x600 image
            // asked for 100x100 is scaled to about 133x100 and its middle kept.
            val thumb = ThumbnailUtils.extractThumbnail(bitmap, thumbnailWidth, thumbnailHeight)
            // Only the thumbnail is returned, so the full-size decode is recycled here to release
            // its pixel memory.
            bitmap.recycle()
            return thumb
        }

        private fun decodeBase64Bitmap(base64EncodedData: String): Bitmap? {
            // Base64 text that cannot be decoded throws out of this method, while bytes that are
            // not an image make decodeByteArray return null.
            val decodedBytes = Base64.decode(base64EncodedData, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }
    }
}
