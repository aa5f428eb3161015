package com.beltalia.emismobile.framework.serviceaccess.auth

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BaseHttpStack
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.beltalia.emismobile.framework.application.EMISMobileApplication
import com.beltalia.emismobile.framework.cryptography.StringCodec
import com.beltalia.emismobile.framework.util.DeviceCertificateProvider
import java.io.ByteArrayInputStream
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * HTTP client whose internal Volley [RequestQueue] is configured with the
 * device's client certificate for mutual TLS, when one is available.
 *
 * Obtain via [Holder.getInstance] (lazy singleton).
 */
class TokenHttpClient private constructor() {

    class Holder {
        companion object {
            /**
             * Creates the instance on the first call and returns the same one afterwards. Queue
             * state lives on the companion, not on the instance.
             */
            fun getInstance(): TokenHttpClient? {
                if (TokenHttpClient.getInstance() == null) {
                    TokenHttpClient.setInstance(TokenHttpClient())
                }
                return TokenHttpClient.getInstance()
            }
        }
    }

    companion object {
        private val TAG = TokenHttpClient::class.java.simpleName
        private var requestQueue: RequestQueue? = null
        private var instance: TokenHttpClient? = null
        private val holder = Holder()

        fun getInstance(): TokenHttpClient? {
            return instance
        }

        fun setInstance(aInstance: TokenHttpClient?) {
            instance = aInstance
        }

        fun setRequestQueue(requestQueue: RequestQueue?) {
            TokenHttpClient.requestQueue = requestQueue
        }

        /**
         * Adds a Volley request to the internal request queue.
         *
         * On first use, loads the device's PKCS12 client certificate to build an SSL socket
         * factory for mutual-TLS authentication; without a certificate a plain queue is used.
         */
        fun <T> addToRequestQueue(req: Request<T>) {
            req.setTag(TAG)
            // Token responses are kept out of Volley's cache. The tag lets all requests from this
            // client be cancelled together by TAG.
            req.setShouldCache(false)
            // The queue is built once, on the first add, and then reused. A changed certificate is
            // picked up only after setRequestQueue(null) forces a rebuild.
            if (requestQueue == null) {
                // Build mTLS-capable request queue from the device client certificate
                val deviceCert = DeviceCertificateProvider.deviceCertificate
                if (deviceCert != null) {
                    val keyStore = KeyStore.getInstance("PKCS12")

                    // The keystore bytes come from subject and its password from issuer. The key
                    // manager below is unlocked with the same password.
                    keyStore.load(
                        ByteArrayInputStream(StringCodec.decodeToBytes(deviceCert.subject)),
                        deviceCert.issuer?.toCharArray()
                    )

                    val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                    keyManagerFactory.init(keyStore, deviceCert.issuer?.toCharArray())

                    val sslContext = SSLContext.getInstance("SSL")
                    // Null trust managers and a null random source mean the platform defaults are
                    // used. Only the client key side is customised.
                    sslContext.init(keyManagerFactory.keyManagers, null, null)
                    val queue: RequestQueue =
                        Volley.newRequestQueue(
                            EMISMobileApplication.getInstance()?.appContext,
                            HurlStack(
                                null,
                                sslContext.socketFactory
                            )
                        )
                    TokenHttpClient.setRequestQueue(queue)
                } else {
                    val queue: RequestQueue =
                        Volley.newRequestQueue(EMISMobileApplication.getInstance()?.appContext, null as BaseHttpStack?)
                    TokenHttpClient.setRequestQueue(queue)
                }
            }
            requestQueue?.add(req)
        }
    }
}
