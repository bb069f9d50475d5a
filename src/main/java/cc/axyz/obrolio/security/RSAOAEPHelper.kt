/*
 * Encrypts and decrypts short byte arrays with a 2048-bit RSA key pair kept in the Android
 * Keystore under one alias, using OAEP with SHA-256 and MGF1 over SHA-1. Construction opens the
 * keystore and creates the key pair only if the alias is missing. encrypt and publicKey read the
 * public key from the alias's certificate, and decrypt fetches the private key entry. Every
 * failure is logged and returned as null instead of thrown.
 */
package cc.axyz.obrolio.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.spec.MGF1ParameterSpec

import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

class RSAOAEPHelper : RsaOaepCipher {

    /**
     * Android Keystore needs no stream or password, so load(null) is enough; the first read
     * happens in init.
     */
    val keyStoreLazy = lazy {
        KeyStore.getInstance(KEYSTORE_PROVIDER).apply {
            load(null)
        }
    }

    val keyStore: KeyStore by keyStoreLazy

    init {
        // Skipping generation when the alias exists keeps one key pair across instances.
        if (!keyStore.containsAlias(ALIAS_RSA_OAEP)) {
            try {
                KeyPairGenerator.getInstance(KEY_ALGORITHM, KEYSTORE_PROVIDER).run {
                    initialize(
                        KeyGenParameterSpec.Builder(
                            ALIAS_RSA_OAEP,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                        ).apply {
                            // The SHA-256 OAEP digest used by encrypt and decrypt must be among
                            // these authorised digests.
                            setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            setKeySize(2048)
                        }.build()
                    )
                    generateKeyPair()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Key generation failed", e)
            }
        }
    }

    override val publicKey: PublicKey?
        get() = try {
            // getCertificate gives null for a missing alias, so reading publicKey throws and the
            // catch yields null.
            keyStore.getCertificate(ALIAS_RSA_OAEP).publicKey
        } catch (e: Exception) {
            Log.e(TAG, "Public key retrieval failed", e)
            null
        }

    override fun encrypt(plaintext: ByteArray): ByteArray? {
        try {
            val publicKey = keyStore.getCertificate(ALIAS_RSA_OAEP).publicKey
            val cipher = Cipher.getInstance(TRANSFORMATION_RSA_OAEP)
            // The explicit spec sets MGF1 to SHA-1; decrypt passes the identical spec so padding
            // matches.
            cipher.init(
                Cipher.ENCRYPT_MODE,
                publicKey,
                OAEPParameterSpec(
                    OAEP_DIGEST,
                    "MGF1",
                    MGF1ParameterSpec.SHA1,
                    PSource.PSpecified.DEFAULT
                )
            )
            // A 2048-bit key with SHA-256 OAEP accepts at most 256 - 2*32 - 2 = 190 plaintext
            // bytes; longer input throws and returns null.
            return cipher.doFinal(plaintext)
        } catch (e: Exception) {
            Log.e(TAG, "Encryption failed", e)
            return null
        }
    }

    override fun decrypt(ciphertext: ByteArray): ByteArray? {
        try {
            // The password is null because this keystore's entries have none.
            val privateKey = keyStore.getKey(ALIAS_RSA_OAEP, null)
            val cipher = Cipher.getInstance(TRANSFORMATION_RSA_OAEP)
            cipher.init(
                Cipher.DECRYPT_MODE,
                privateKey,
                OAEPParameterSpec(
                    OAEP_DIGEST,
                    "MGF1",
                    MGF1ParameterSpec.SHA1,
                    PSource.PSpecified.DEFAULT
                )
            )
            // A wrong key or altered ciphertext makes doFinal throw, giving null.
            return cipher.doFinal(ciphertext)
        } catch (e: Exception) {
            Log.e(TAG, "Decryption failed", e)
            return null
        }
    }

    companion object {
        private const val TAG = "RSA-OAEP"
        private const val ALIAS_RSA_OAEP = "rsa_oaep_key"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val KEY_ALGORITHM = KeyProperties.KEY_ALGORITHM_RSA
        private const val TRANSFORMATION_RSA_OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
        private const val OAEP_DIGEST = "SHA-256"

        /**
         * Round-trips a timestamped UTF-8 string through encrypt, Base64 and decrypt using the
         * stored key pair.
         */
        fun test() {
            val rsaHelper = RSAOAEPHelper()
            val original = "Sensitive data @ ${System.currentTimeMillis()}".toByteArray(Charsets.UTF_8)
            val encrypted = rsaHelper.encrypt(original)
            val encoded = encrypted?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
            val decrypted = encrypted?.let { rsaHelper.decrypt(it) }?.let { String(it, Charsets.UTF_8) }
        }
    }
}
