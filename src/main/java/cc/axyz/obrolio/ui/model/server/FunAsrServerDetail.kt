/*
 * Holds settings for reaching a FunASR server: host, port, SSL flag, API key and output directory,
 * all defaulted. The type tag defaults to fun_server, and isSsl is serialized under the key
 * is_ssl.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FunAsrServerDetail(
    @SerializedName("type") val type: String = "fun_server",
    @SerializedName("host") val host: String = "127.0.0.1",
    @SerializedName("port") val port: Int = 10096,
    @SerializedName("is_ssl") val isSsl: Boolean = true,
    @SerializedName("api_key") val apiKey: String = "none",
    @SerializedName("output_dir") val outputDir: String = "tmp/"
)
