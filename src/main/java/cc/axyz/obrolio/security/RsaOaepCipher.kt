package cc.axyz.obrolio.security

import java.security.PublicKey

/**
 * An RSA-OAEP key pair the key exchange can use: the public key is sent to the server, which
 * encrypts its reply with it. encrypt and decrypt return null on failure.
 */
interface RsaOaepCipher {
    val publicKey: PublicKey?

    fun encrypt(plaintext: ByteArray): ByteArray?

    fun decrypt(ciphertext: ByteArray): ByteArray?
}
