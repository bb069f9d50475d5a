package app.util

import cc.axyz.obrolio.security.RsaOaepCipher
import cc.axyz.obrolio.utils.AppLogger
import cc.obrolio.WebSocketSession
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import org.json.JSONObject

/**
 * Small roles that share one class; value and role say which one an instance plays:
 * - RsaCipher(context, 4): software RSA-OAEP cipher, used when the Android keystore has no key;
 * - RsaCipher(session): sends MCP replies over the cloud WebSocketSession.
 */
open class RsaCipher(val value: Any?, val role: Int) : RsaOaepCipher {

    constructor(session: WebSocketSession) : this(session, 1)

    // In memory only, so a key lives as long as this instance. Same OAEP parameters as RSAOAEPHelper.
    private val keyPair: KeyPair? by lazy {
        try {
            KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        } catch (e: Exception) {
            AppLogger.logRsaError("Key generation failed", e)
            null
        }
    }

    override val publicKey: PublicKey?
        get() = keyPair?.public

    override fun encrypt(plaintext: ByteArray): ByteArray? = run(Cipher.ENCRYPT_MODE, keyPair?.public, plaintext)

    override fun decrypt(ciphertext: ByteArray): ByteArray? = run(Cipher.DECRYPT_MODE, keyPair?.private, ciphertext)

    private fun run(mode: Int, key: Key?, input: ByteArray): ByteArray? {
        return try {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            cipher.init(mode, key, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
            cipher.doFinal(input)
        } catch (e: Exception) {
            AppLogger.logRsaError(if (mode == Cipher.ENCRYPT_MODE) "Encryption failed" else "Decryption failed", e)
            null
        }
    }

    /**
     * Wraps a JSON-RPC reply in an "mcp" message of the current session. False when the link is
     * down.
     */
    fun sendMessage(payload: JSONObject): Boolean {
        val session = value as WebSocketSession
        val message = JSONObject()
        message.put("session_id", session.sessionId)
        message.put("type", "mcp")
        message.put("payload", payload)
        return session.sendText(message.toString())
    }
}
