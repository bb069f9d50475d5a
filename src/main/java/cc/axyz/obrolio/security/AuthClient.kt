/*
 * Checks a code against remote servers, registers the device and looks up help links.
 * verifyKeyOnServer gets a shared key from ServerKeyFetcher, encrypts a handshake JSON with
 * AES-CBC, posts it, and decrypts the reply with the same key. It turns each outcome into a
 * VerificationResult. verifyAcrossServers tries ServerUrls.urls in order until one succeeds. On a
 * matched code it sets MainActivity.startedFlag and stores an RSA-encrypted marker in shared
 * preferences, while the companion functions send unencrypted requests.
 */
package cc.axyz.obrolio.security

import android.content.Context
import android.util.Base64
import cc.obrolio.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import app.util.RsaCipher
import app.plugins.HttpClientProvider
import java.io.IOException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AuthClient {
    suspend fun verifyKeyOnServer(
        code: String,
        context: Context,
        serverUrl: String
    ): VerificationResult {
        // Only the logger runs on the main thread; afterwards the function is back on the caller's
        // dispatcher, so the blocking execute() below runs there.
        withContext(Dispatchers.Main) {
            DebugCrashLogger(context).log()
        }
        // A failed key fetch returns its message unchanged; keyResult.key is used, through !!,
        // only after this check.
        val keyResult = ServerKeyFetcher.fetchKey(context, serverUrl)
        if (!keyResult.isSuccess) {
            return VerificationResult(errorMessage = keyResult.errorMessage)
        }
        val requestJson: String
        try {
            val deviceId = DeviceConfig.deviceId
            val handshakeData = DeviceConfig.buildHandshakeJson()
            // The handshake carries the code and an "encrypted" flag; any exception while building
            // it, including one from DeviceConfig, becomes an error result.
            handshakeData.put("code", code)
            handshakeData.put("encrypted", true)
            requestJson = handshakeData.toString()
        } catch (e: Exception) {
            return VerificationResult(errorMessage = "构建请求数据失败: ${e.message}")
        }
        val sharedKey = keyResult.key!!
        // The raw key must be 16, 24 or 32 bytes for AES, or init below throws
        // InvalidKeyException, which this function does not catch.
        val secretKey = SecretKeySpec(sharedKey, "AES")
        // AES/CBC with a random IV that is sent in front of the ciphertext
        val iv = ByteArray(16)
        SecureRandom().nextBytes(iv)
        val encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))
        // The body is 16 IV bytes followed by ciphertext; for example, 40 bytes of JSON pad to 48,
        // giving a 64-byte body.
        val encryptedRequest = iv + encryptCipher.doFinal(requestJson.toByteArray(Charsets.UTF_8))
        // The signed query and device id are inserted as they are; a malformed result makes
        // Request.Builder.url throw IllegalArgumentException, caught below.
        val url = "${serverUrl}/api/weixin/obrolio/check_key?${SignatureUtils.buildSignedQuery()}&device_id=${DeviceConfig.deviceId}"
        val request = try {
            Request.Builder()
                .url(url)
                .post(encryptedRequest.toRequestBody("application/octet-stream".toMediaType()))
                .build()
        } catch (e: IllegalArgumentException) {
            return VerificationResult(errorMessage = "无效的URL参数: ${e.message}")
        }
        try {
            // execute() blocks the current thread. Only IOException is caught here, so a short
            // body, a decryption failure or another runtime error propagates to the caller.
            val response = HttpClientProvider().newCall(request).execute()
            response.use {
                val contentType = it.header("Content-Type")
                // The header must equal the type exactly, so a value carrying parameters such as a
                // charset is rejected.
                if (contentType != "application/octet-stream") {
                    return VerificationResult(errorMessage = "无效的响应类型: $contentType")
                }
                val responseData = it.body?.let { body ->
                    val encryptedData = body.bytes()
                    // A reply shorter than one IV cannot hold any ciphertext.
                    if (encryptedData.size < 16) {
                        throw IllegalArgumentException("Invalid encrypted data")
                    }
                    // the first 16 bytes of the response are the IV
                    val responseIv = encryptedData.copyOfRange(0, 16)
                    val decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    // The reply uses its own IV but the same key as the request.
                    decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(responseIv))
                    String(decryptCipher.doFinal(encryptedData, 16, encryptedData.size - 16), Charsets.UTF_8)
                }
                // A null body and a body that decrypts to an empty string both give "空响应".
                if (responseData.isNullOrEmpty()) {
                    return VerificationResult(errorMessage = "空响应")
                }
                val responseJson = try {
                    JSONObject(responseData)
                } catch (e: Exception) {
                    return VerificationResult(errorMessage = "无效的响应格式: ${e.message}")
                }
                // From here on receivedOK is true, since the server returned parseable JSON; only
                // status "success" goes on to the code checks.
                return if (responseJson.optString("status") == "success") {
                    val verifiedCode = responseJson.optString("code", "")
                    // An absent or empty code counts as malformed, while a code different from the
                    // one sent counts as a mismatch.
                    if (verifiedCode == "") {
                        VerificationResult(errorMessage = "无效的响应数据", receivedOK = true)
                    } else if (responseJson.optString("code") != code) {
                        VerificationResult(errorMessage = "验证不匹配", receivedOK = true)
                    } else {
                        MainActivity.startedFlag.set(responseJson.optBoolean("vip", false))
                        // RSAOAEPHelper is kept when it has a public key; otherwise RsaCipher is
                        // built instead, and either one's null result ends with "加密失败".
                        val rsaHelper = RSAOAEPHelper().let { helper ->
                            if (helper.publicKey == null) RsaCipher(context, 4) else helper
                        }
                        val encrypted = rsaHelper.encrypt("true".toByteArray(Charsets.UTF_8))
                            ?: return VerificationResult(errorMessage = "加密失败", receivedOK = true)
                        // The marker is stored as Base64 without line breaks under "verified";
                        // apply() writes it asynchronously.
                        val encodedVerified = Base64.encodeToString(encrypted, Base64.NO_WRAP)
                        context.getSharedPreferences("code_verification", Context.MODE_PRIVATE)
                            .edit().putString("verified", encodedVerified).apply()
                        // Success still copies error, error_code and permission from the reply,
                        // defaulting to "没有权限", 0 and false, so callers read them alongside
                        // isSuccess.
                        VerificationResult(
                            isSuccess = true,
                            errorMessage = responseJson.optString("error", "没有权限"),
                            errorCode = responseJson.optInt("error_code", 0),
                            permission = responseJson.optBoolean("permission", false),
                            receivedOK = true
                        )
                    }
                } else {
                    // Any other status keeps the server's error text and code, defaulting to
                    // "未知错误" and 0.
                    val subError = responseJson.optString("error", "未知错误")
                    val subCode = responseJson.optInt("error_code", 0)
                    VerificationResult(errorMessage = subError, errorCode = subCode, receivedOK = true)
                }
            }
        } catch (e: IOException) {
            return VerificationResult(errorMessage = "网络请求失败: ${e.message}")
        }
    }
    suspend fun verifyAcrossServers(context: Context, code: String): VerificationResult {
        // With an empty url list the loop never assigns result, and reading it throws
        // UninitializedPropertyAccessException. Otherwise the function returns the first success
        // or the last server's failure.
        lateinit var result: VerificationResult
        for (serverUrl in ServerUrls.urls) {
            result = verifyKeyOnServer(code, context, serverUrl)
            if (result.isSuccess) {
                break
            }
        }
        return result
    }
    companion object {
        /**
         * Blocking call in which params may add fields after register_code. It returns true with
         * the whole reply JSON only when both "success" and "registered" are true, and false with
         * "message" otherwise.
         */
        fun registerDevice(baseUrl: String, registerCode: String, params: (JSONObject) -> Unit): Pair<Boolean, String?> {
            val deviceData = JSONObject().apply {
                put("register_code", registerCode)
                params(this)
            }
            val client = HttpClientProvider()
            val jsonType = "application/json".toMediaType()
            val request = Request.Builder()
                .url("$baseUrl/obrolio/config/")
                .post(deviceData.toString().toRequestBody(jsonType))
                .addHeader("Device-Id", DeviceConfig.deviceMac)
                .addHeader("Client-Id", DeviceConfig.deviceUuid)
                .build()
            // Network and JSON parse errors are not caught here; registerDeviceSafely converts
            // them.
            client.newCall(request).execute().use {
                if (!it.isSuccessful) {
                    return Pair(false, "服务器错误: HTTP ${it.code}")
                }
                val responseBody = it.body ?: return Pair(false, "空响应")
                val responseJson = JSONObject(responseBody.string())
                if (responseJson.optBoolean("success", false) && responseJson.optBoolean("registered", false)) {
                    return Pair(true, responseJson.toString())
                } else {
                    return Pair(false, responseJson.optString("message", "未知错误"))
                }
            }
        }
        fun registerDeviceSafely(code: String, params: (JSONObject) -> Unit): Pair<Boolean, String?> {
            return try {
                // Only the first server is tried; an empty list makes first() throw
                // NoSuchElementException, which also becomes (false, message).
                registerDevice(ServerUrls.urls.first(), code, params)
            } catch (e: Exception) {
                Pair(false, e.message)
            }
        }
        /**
         * A non-2xx status or a Content-Type other than exactly application/json moves on to the
         * next server. A missing "url" yields an empty string, which still ends the loop. An
         * IOException also moves on to the next server.
         */
        fun fetchHelpUrl(type: String): String? {
            for (baseUrl in ServerUrls.urls) {
                val client = HttpClientProvider()
                val request = Request.Builder()
                    .url("$baseUrl/api/weixin/obrolio/help?type=$type")
                    .build()
                // A body that is not valid JSON throws JSONException, which is not an IOException,
                // so it leaves the function instead of moving on.
                val result = try { client.newCall(request).execute().use {
                    if (!it.isSuccessful) {
                        null
                    } else if (it.headers["Content-Type"] != "application/json") {
                        null
                    } else {
                        // A null body gives null, and the loop moves on to the next server.
                        it.body?.let { body ->
                            JSONObject(body.string()).optString("url")
                        }
                    }
                } } catch (e: IOException) {
                    null
                }
                if (result != null) {
                    return result
                }
            }
            // Reached only when no server produced a url string, including when the list is empty.
            return null
        }
    }
}
