/*
 * Stores and reads document text in app-private storage using two schemes. One is Jetpack Security
 * EncryptedFile, keyed by the Android Keystore master key. The other is a CipherFactory stream
 * read from a path ending in .emisdoc. Unless a file is for annotation, both naming schemes embed
 * the current user id from UserSessionCache, so a user should be set before these calls. A missing
 * user is written as "null" in the name. For example, user 42, id 7 and uuid abc give "42-7-abc",
 * while an annotation gives "7-abc".
 */
package com.beltalia.emismobile.framework.util.documents

import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKeys
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.cryptography.CipherFactory
import com.beltalia.emismobile.framework.util.AnalyticsHelper
import com.beltalia.emismobile.framework.util.UserSessionCache
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.CipherInputStream
import javax.crypto.NoSuchPaddingException

object EncryptedDocumentStore {

    /**
     * Computed once when the object is first used. If the application context is absent at that
     * moment, paths built from it start with "null".
     */
    private val storageRoot = EMISMobileApplication.instance?.appContext?.filesDir?.absolutePath

    fun writeDocument(
        id: Int,
        documentId: String,
        documentContent: String,
        forStoringAnnotation: Boolean
    ): Boolean {
        var isSuccess = false
        try {
            EMISMobileApplication.instance?.appContext?.let { appContext ->
                val mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                // The annotation flag decides whether the user id prefixes the name, so
                // annotations are shared across users.
                val fileName = getEncryptionFileName(id, documentId, forStoringAnnotation)

                // EncryptedFile cannot open an existing file for output, so any earlier copy is
                // removed first.
                File(appContext.filesDir, fileName).delete()

                // The file encryption scheme and key alias must match those used in
                // readEncryptedDocument, or reading fails authentication.
                val encryptedFile = EncryptedFile.Builder(
                    File(EMISMobileApplication.instance?.appContext?.filesDir, fileName),
                    appContext,
                    mainKeyAlias,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
                ).build()

                // Closing the stream writes the final authenticated segment. A file that is never
                // closed cannot be decrypted. use closes it when writing fails too.
                encryptedFile.openFileOutput().use { outputStream ->
                    outputStream.write(documentContent.toByteArray(StandardCharsets.UTF_8))
                    outputStream.flush()
                }
            }
            isSuccess = true
        } catch (exception: IOException) {
            // Failures are logged and the method returns false.
            AnalyticsHelper.logException(exception)
        } catch (exception: Exception) {
            AnalyticsHelper.logException(exception)
        }

        return isSuccess
    }

    fun readEncryptedDocument(
        id: Int,
        documentId: String,
        forStoringAnnotation: Boolean
    ): String? {
        try {
            // With no context, this returns null just like a read or decryption failure, so
            // callers cannot tell the two apart.
            val appContext = EMISMobileApplication.instance?.appContext ?: return null
            val mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            val fileName = getEncryptionFileName(id, documentId, forStoringAnnotation)

            val encryptedFile = EncryptedFile.Builder(
                File(EMISMobileApplication.instance?.appContext?.filesDir, fileName),
                appContext,
                mainKeyAlias,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()

            // The whole file is decrypted into memory. A tampered file or a changed key throws
            // here, and the catch below turns that into null.
            encryptedFile.openFileInput().use { inputStream ->
                return String(inputStream.readBytes(), Charsets.UTF_8)
            }
        } catch (exception: Exception) {
            AnalyticsHelper.logException(exception)
            return null
        }
    }

    // Read or decryption failures are swallowed; whatever was read so far is returned
    fun readDocument(
        patientId: Int,
        documentId: String,
        forStoringAnnotation: Boolean
    ): String {
        // Returned even after a failure, so a broken or missing file yields an empty or partial
        // string rather than an error.
        val content = StringBuilder("")

        try {
            // The key material comes from the patient id as text plus the document id, so both
            // must match the values used when the file was written.
            val cipher = CipherFactory.createDecryptCipher(
                patientId.toString(),
                documentId
            )

            val encryptedDocFile = FileInputStream(
                getDocumentFile(
                    patientId,
                    documentId,
                    forStoringAnnotation
                )
            )

            val cipherInputStream = CipherInputStream(encryptedDocFile, cipher)
            val inputStreamReader = InputStreamReader(cipherInputStream)
            val reader = BufferedReader(inputStreamReader)

            // Closing the reader also closes the cipher and file streams, on error too.
            reader.use {
                var currentLine: String?
                while (reader.readLine().also { currentLine = it } != null) {
                    // readLine strips line terminators, so "a\nb" comes back as "ab".
                    content.append(currentLine)
                }
            }
        } catch (exception: NoSuchPaddingException) {
        } catch (exception: NoSuchAlgorithmException) {
        } catch (exception: InvalidKeyException) {
        } catch (exception: InvalidAlgorithmParameterException) {
        } catch (exception: IOException) {
        }

        return content.toString()
    }

    /**
     * Removes only the user-prefixed EncryptedFile name; annotation copies and .emisdoc files are
     * left in place. A file that does not exist counts as deleted.
     */
    fun deleteDocument(patientId: Int, documentId: String): Boolean {
        val fileName = getEncryptionFileName(patientId, documentId, false)
        val file = File(
            EMISMobileApplication.instance?.appContext?.filesDir,
            fileName
        )

        if (file.exists()) {
            return file.delete()
        }

        return true
    }

    /**
     * Only the six exact spellings match, so mixed case such as "Png" returns false.
     */
    fun isImageFileType(fileType: String?): Boolean {
        return if (!fileType.isNullOrEmpty()) {
            (fileType == "jpeg" || fileType == "jpg" || fileType == "png" ||
                    fileType == "JPEG" || fileType == "JPG" || fileType == "PNG")
        } else {
            false
        }
    }

    /**
     * Builds the path only; the file is neither created nor checked.
     */
    fun getDocumentFile(
        organisationId: Int,
        uuid: String,
        forStoringAnnotation: Boolean
    ): File {
        val pathString =
            buildDocumentPath(
                organisationId,
                uuid,
                forStoringAnnotation
            )

        return File(pathString)
    }

    private fun getEncryptionFileName(
        organisationId: Int,
        uuid: String,
        forStoringAnnotation: Boolean
    ): String {
        return if (forStoringAnnotation) {
            "$organisationId-$uuid"
        } else "${UserSessionCache.getUser()?.userId}-$organisationId-$uuid"
    }

    /**
     * Gives root/42/7/abc.emisdoc for user 42, id 7 and document abc, or root/7/abc.emisdoc for an
     * annotation.
     */
    private fun buildDocumentPath(id: Int, documentId: String, forStoringAnnotation: Boolean): String {
        val stringBuilder = StringBuilder(
            if (forStoringAnnotation) {
                "$storageRoot"
            } else "$storageRoot${File.separator}${UserSessionCache.getUser()?.userId}"
        )

        stringBuilder.append(File.separator)
        stringBuilder.append(id)
        stringBuilder.append(File.separator)
        stringBuilder.append(documentId)
        stringBuilder.append(".emisdoc")

        return stringBuilder.toString()
    }
}
