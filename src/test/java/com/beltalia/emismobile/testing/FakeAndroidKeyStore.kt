/*
 * Registers a JCA provider under the name "AndroidKeyStore" that answers KeyStore and AES
 * KeyGenerator requests with in-memory classes. AesGeneratorSpi accepts only a
 * KeyGenParameterSpec. It fills a key of the spec's size with random bytes and files it in the
 * shared keys map under the spec's alias. StoreSpi reads, lists and deletes entries in that same
 * map, so a key made through KeyGenerator is then found through KeyStore by its alias. Every
 * access to the map locks on it.
 */
package com.beltalia.emismobile.testing

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: only the
 * AES key generation and key lookup that MasterKeys, EncryptedSharedPreferences and EncryptedFile
 * use. Keys are plain in-memory AES keys; ciphers run on the JVM's own provider.
 * Tests (and the start host) call [install] before the app's encrypted preferences are opened.
 */
object FakeAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"
    /**
     * install does not clear this map, so a key stays under its alias for as long as this object
     * lives, including across later install calls.
     */
    private val keys = HashMap<String, SecretKey>()

    @JvmStatic
    fun install() {
        // The check makes repeated calls harmless: it compares the registered provider's class, so
        // an instance from an earlier call is kept.
        if (Security.getProvider(NAME)?.javaClass == FakeProvider::class.java) return
        // Removing any other provider of this name first is needed because addProvider refuses a
        // name that is already registered, returning -1.
        Security.removeProvider(NAME)
        Security.addProvider(FakeProvider())
    }

    class FakeProvider : Provider(NAME, "1.0", "Test AndroidKeyStore") {
        init {
            // This entry serves KeyStore.getInstance("AndroidKeyStore").
            put("KeyStore.$NAME", StoreSpi::class.java.name)
            // addProvider appends at the end of the preference order, so this generator serves AES
            // requests that name this provider, while unnamed requests go to earlier providers.
            put("KeyGenerator.AES", AesGeneratorSpi::class.java.name)
        }
    }

    class AesGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        /**
         * Any other parameter type fails here. A null random keeps the generator's own
         * SecureRandom.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }

        /**
         * The plain init forms are rejected, so the key size can come only from the spec.
         */
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            // Generating before engineInit with a spec ends here.
            val spec = spec ?: throw IllegalStateException("not initialised")
            // The spec's size is in bits: 256 gives 32 random bytes.
            val bytes = ByteArray(spec.keySize / 8).also(random::nextBytes)
            // A second key for the same alias replaces the first in the store. The caller gets the
            // same instance that was stored.
            return SecretKeySpec(bytes, "AES").also { synchronized(keys) { keys[spec.keystoreAlias] = it } }
        }
    }

    class StoreSpi : KeyStoreSpi() {
        /**
         * Loading ignores the stream and password, so the map keeps its contents.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = synchronized(keys) { keys[alias] }
        override fun engineContainsAlias(alias: String) = synchronized(keys) { keys.containsKey(alias) }
        /**
         * Every stored entry is a secret key.
         */
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineDeleteEntry(alias: String) { synchronized(keys) { keys.remove(alias) } }
        /**
         * The keys are copied into a list, so the enumeration does not change if the map changes
         * later.
         */
        override fun engineAliases(): Enumeration<String> = synchronized(keys) { Collections.enumeration(keys.keys.toList()) }
        override fun engineSize() = synchronized(keys) { keys.size }
        /**
         * There are no certificates, so these lookups give null or false.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // A key that is not a SecretKey fails on this cast.
            synchronized(keys) { keys[alias] = key as SecretKey }
        }
        /**
         * Raw byte entries and certificate entries are refused.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            throw UnsupportedOperationException()
    }
}
