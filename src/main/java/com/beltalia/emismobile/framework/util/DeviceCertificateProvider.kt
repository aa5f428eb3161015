package com.beltalia.emismobile.framework.util

import com.beltalia.emismobile.entities.CertificateContract
import com.beltalia.emismobile.entities.DeviceCertificate
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.cryptography.StringCodec
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Enumeration
import javax.net.ssl.KeyManagerFactory

/**
 * @class This class provides DeviceCertificate.
 */
object DeviceCertificateProvider {

    /**
     * This method returns DeviceCertificate from the certificate content provider.
     *
     * @return DeviceCertificate
     */
    val deviceCertificate: DeviceCertificate?
        get() {
            // A null application or content resolver makes the query null, and the getter returns
            // null.
            val application = EMISMobileApplication.getInstance()
            val certificateUri = CertificateContract.certificateUri
            val certificateDetail =
                application?.contentResolver?.query(certificateUri, null, null, null, null)
            var deviceCertificate: DeviceCertificate? = null
            // Only the first row is used; an empty cursor also yields null.
            try {
            if (certificateDetail != null && certificateDetail.moveToFirst()) {
                val certificateIndex =
                    certificateDetail.getColumnIndex("Certificate")
                val keyIndex = certificateDetail.getColumnIndex("Password")

                val certificate = certificateDetail.getString(certificateIndex)
                val key = certificateDetail.getString(keyIndex)

                deviceCertificate = DeviceCertificate()
                // issuer receives the Password column and subject the Certificate column.
                deviceCertificate.issuer = key.toString()
                deviceCertificate.subject = certificate

                try {
                    // certificateData holds the expiry date text. When the provider has no ExpiryDate
                    // column the read fails with IllegalStateException, and the expiry is taken
                    // from the certificate itself.
                    deviceCertificate.certificateData = certificateDetail.getString(
                        certificateDetail
                            .getColumnIndex("ExpiryDate")
                    )
                } catch (e: IllegalStateException) {
                    var certificateExpiryDate: Date? = null
                    val x509Certificate = loadX509Certificate(certificate, key)
                    if (x509Certificate != null) {
                        certificateExpiryDate = x509Certificate.notAfter
                    }
                    // If the certificate cannot be loaded, the stored text is the string "null".
                    deviceCertificate.certificateData = certificateExpiryDate.toString()
                }
            }
            } finally {
                certificateDetail?.close()
            }
            return deviceCertificate
        }

    /**
     * This method used to load the Certificate from KeyStore.
     *
     * @param keyStoreBase64Str : Device Certificate.
     * @param privatekeyStr     : Password for file.
     * @return X509Certificate
     */
    private fun loadX509Certificate(
        keyStoreBase64Str: String,
        privatekeyStr: String
    ): X509Certificate? {
        try {
            // The certificate column is decoded to bytes and opened as a PKCS12 store, with the
            // password column as the store password.
            val keyStore = KeyStore.getInstance("PKCS12")
            val keyStorebyteData = StringCodec.decodeToBytes(keyStoreBase64Str)
            val `is` = ByteArrayInputStream(keyStorebyteData)
            keyStore.load(`is`, privatekeyStr.toCharArray())
            val keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            // Initialising with the same password makes a key it cannot recover fail the whole
            // load, returning null.
            keyFactory.init(keyStore, privatekeyStr.toCharArray())
            return findX509Certificate(keyStore)
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnrecoverableKeyException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: CertificateException) {
            e.printStackTrace()
        }

        // Any of the caught failures returns null, so the expiry falls back to "null".
        return null
    }

    /**
     * This method finds a X509Certificate in the keystore and generates a X509Certificate object.
     *
     * @param keyStore file to locate the certificate in.
     */
    private fun findX509Certificate(keyStore: KeyStore): X509Certificate? {
        // Get an enumeration of the alias names in the keystore file
        val aliases: Enumeration<String>
        var workingCert: X509Certificate? = null
        try {
            aliases = keyStore.aliases()

            // Iterate over the alias names; the last X509 certificate found is kept
            while (aliases.hasMoreElements()) {
                val alias = aliases.nextElement() as String
                if (keyStore.getCertificate(alias).type == "X.509") {
                    workingCert = keyStore.getCertificate(alias) as X509Certificate
                }
            }
        } catch (e: KeyStoreException) {
        }

        return workingCert
    }

}
