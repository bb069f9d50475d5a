/*
 * Uploads a JPEG photo and a question as a multipart form POST and returns the server's reply
 * text. The request carries device and client ids from DeviceConfig, plus a Bearer Authorization
 * header when a token is set. A failure that is an Exception is not thrown. It comes back as a
 * JSON string of the form {"success": false, "message": ...}, so callers always receive text to
 * parse.
 */
package cc.axyz.obrolio.tools

import android.util.Log
import cc.axyz.obrolio.security.DeviceConfig
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class ExplainPhotoTask(
    private val question: String,
    private val imageFile: File,
    private val settings: ExplainSettings,
) {

    suspend fun explain(): String {
        try {
            val requestBody =
                MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("question", question)
                    .addFormDataPart(
                        "file",
                        imageFile.name,
                        RequestBody.create("image/jpeg".toMediaTypeOrNull(), imageFile),
                    )
                    .build()

            val request =
                Request.Builder()
                    .url(settings.url!!)
                    .post(requestBody)
                    .header("Device-Id", DeviceConfig.deviceMac)
                    .header("Client-Id", DeviceConfig.deviceUuid)
                    .header("Transfer-Encoding", "chunked")
                    .apply {
                        // A null token and an empty token both leave out the header.
                        if (!settings.token.isNullOrEmpty())
                            header("Authorization", "Bearer ${settings.token}")
                    }
                    .build()

            // execute() blocks the calling thread until the response arrives.
            val response = settings.client.newCall(request).execute()
            // use closes the response on every path out of the block, including the early returns.
            return response.use { res ->
                val body = res.body?.string().orEmpty()
                // A status outside 2xx returns straight from explain. JSONObject.quote escapes
                // quotes and newlines in the body so the error JSON stays valid.
                if (!res.isSuccessful) {
                    "Failed to upload photo, status code: ${res.code}, body: $body".also {
                        Log.e(TAG, it)
                    }
                    return """{"success": false, "message": ${JSONObject.quote("Failed to upload photo. Status: ${res.code}, Body: $body")}}"""
                }

                imageFile.length()
                // A successful body is passed through without parsing; only an empty body becomes
                // an error object.
                return body.ifEmpty {
                    """{"success": false, "message": "Empty response from server"}"""
                }
            }
        } catch (e: IOException) {
            // IOException covers connection, timeout and read failures. This catch must come
            // before the Exception catch, which would otherwise absorb it.
            val emsg = "Network error during explain: ${e.message}"
            Log.e(TAG, emsg, e)
            return """{"success": false, "message": ${JSONObject.quote("Network error: ${e.message}")}}"""
        } catch (e: Exception) {
            val emsg = "Error during explain: ${e.message}"
            Log.e(TAG, emsg, e)
            return """{"success": false, "message": ${JSONObject.quote("General error: ${e.message}")}}"""
        }
    }

    companion object {
        private const val TAG = "SscmaCameraHelper"
    }
}
