/*
 * Holds an upload's success flag and message; fileName is nullable.
 */
package cc.axyz.obrolio.utils

data class UploadResponse(
    val success: Boolean,
    val message: String,
    val fileName: String?
)
