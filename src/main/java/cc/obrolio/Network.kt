package cc.obrolio

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Plain blocking HTTP for the app's own backend; call it off the main thread.
 */
object Network {
    object HttpConfig {
        // Milliseconds, for connecting and for reading.
        var timeout = 10_000L
    }

    /**
     * success is false when the request could not be made; body then holds the error message.
     */
    class HttpResponse(val success: Boolean, val code: Int, val body: String)

    object HttpClient {
        private val client by lazy {
            OkHttpClient.Builder()
                .connectTimeout(HttpConfig.timeout, TimeUnit.MILLISECONDS)
                .readTimeout(HttpConfig.timeout, TimeUnit.MILLISECONDS)
                .build()
        }

        fun post(url: String, json: String): HttpResponse {
            val request = Request.Builder().url(url)
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            return try {
                client.newCall(request).execute().use {
                    HttpResponse(it.isSuccessful, it.code, it.body?.string() ?: "")
                }
            } catch (e: IOException) {
                HttpResponse(false, -1, e.message ?: "")
            }
        }
    }
}
