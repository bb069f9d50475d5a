/*
 * Requests a key from a server after local integrity checks, returning a KeyResult for most
 * failures. A debugger or a failed signature check stops the call on the main thread. Otherwise a
 * JSON holding the local RSA public key and signature hash is AES-CBC encrypted and posted with a
 * session id, and the response is decrypted with the local RSA cipher. Those checks run before the
 * try, so their exceptions reach the caller rather than becoming a KeyResult.
 */
package cc.axyz.obrolio.security

import android.content.Context
import android.os.Debug
import android.util.Base64
import app.util.RsaCipher
import app.plugins.HttpClientProvider
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ServerKeyFetcher {
    /**
     * 从服务器获取密钥
     * @return 获取结果（是否成功、错误信息、密钥）
     */
    suspend fun fetchKey(context: Context, serverUrl: String): KeyResult {
        // 在主线程检查调试器与签名，不通过则写日志并崩溃
        withContext(Dispatchers.Main) {
            // Both flags are tested, so an attached debugger or one still being awaited stops the
            // call; writeText overwrites the log rather than appending.
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                File(context.filesDir, "crash_log.txt").apply { writeText("检测到调试器连接") }
                throw NullPointerException()
            }

            if (!SignatureUtils.isSignatureValid(context)) {
                File(context.filesDir, "crash_log.txt").apply { writeText("签名验证失败") }
                throw NullPointerException()
            }
        }
        return try {
            // 由固定种子生成 AES key（用于加密 verifyInfo）
            val keySeed = "AES_KEY_SEED_PLACEHOLDER"
            val combined = keySeed.toByteArray(Charsets.UTF_8)
            val encoded = Base64.encode(combined, Base64.NO_WRAP)
            // The key is SHA-256 of the Base64 text of the seed; the digest is 32 bytes, so
            // copyOfRange keeps all of it and yields an AES-256 key.
            val finalKeyBytes = MessageDigest.getInstance("SHA-256").digest(encoded)
            val aesKey = SecretKeySpec(finalKeyBytes.copyOfRange(0,32), "AES")

            val sessionId = UUID.randomUUID().toString()

            // 获取本地 RSA 密钥对，优先使用 OAEP 实现
            val oaep = RSAOAEPHelper()
            // The OAEP helper is used only when it yields a public key; otherwise RsaCipher is
            // used, and its public key is checked below.
            val localCipher: RsaOaepCipher = if (oaep.publicKey != null) {
                oaep
            } else {
                RsaCipher(context, 4)
            }
            val publicKeyEncryptBase64 = localCipher.publicKey?.let {
                Base64.encodeToString(it.encoded, Base64.NO_WRAP)
            }

            if (publicKeyEncryptBase64 == null) {
                return KeyResult(false, "RSA 公钥获取失败")
            }

            // 构造 verify_info 内容
            val verifyInfo = JSONObject().apply {
                put("public_key", publicKeyEncryptBase64)
                put("signature", SignatureUtils.getSignatureHash(context)!!)
                put("debug", false)
            }.toString()

            // AES 加密 verifyInfo
            val dataToEncrypt = verifyInfo.toByteArray()

            val iv = ByteArray(16).apply { SecureRandom().nextBytes(this) }
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                init(Cipher.ENCRYPT_MODE, aesKey, IvParameterSpec(iv))
            }
            val encryptedData = cipher.doFinal(dataToEncrypt)

            // The random 16-byte IV is prepended to the ciphertext; e.g. 100 bytes of JSON pad to
            // 112, giving 128 bytes and 172 Base64 characters.
            val encryptedPayload = Base64.encodeToString(iv + encryptedData, Base64.NO_WRAP)

            // 构造请求体
            val requestPayload = SecurityState.buildHandshakeJson().apply {
                put("session_id", sessionId)
                put("verify_info", encryptedPayload)
            }.toString()

            val client = HttpClientProvider()

            val request = Request.Builder()
                .url("$serverUrl/api/weixin/obrolio/get_key?${SignatureUtils.buildSignedQuery()}")
                .post(requestPayload.toRequestBody("application/json".toMediaType()))
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val encryptedResponse = response.body?.bytes()
                    // The server must encrypt its reply to the public key sent above, since only
                    // this cipher's decrypt is applied.
                    val plainBytes = encryptedResponse?.let { localCipher.decrypt(it) }
                    if (plainBytes == null) {
                        return@use KeyResult(false, "响应解析失败")
                    }
                    val plainJson = String(plainBytes)
                    val jsonResponse = JSONObject(plainJson)
                    return@use if (jsonResponse.getString("status") == "success") {
                        val encryptedKey = jsonResponse.getString("encrypted_key")
                        // Only Base64 decoding happens here; the key bytes are returned as
                        // received.
                        val dek = Base64.decode(encryptedKey, Base64.NO_WRAP)
                        KeyResult(true, null, dek)
                    } else {
                        KeyResult(false, "未知错误")
                    }
                } else {
                    // With no body, toString on null gives the text "null" as the message.
                    return@use KeyResult(false, response.body?.string().toString())
                }
            }
        } catch (e: Exception) {
            // Any exception inside the try, such as malformed JSON or a null signature hash,
            // becomes a failed result carrying its message.
            KeyResult(false, e.message)
        }
    }
}
