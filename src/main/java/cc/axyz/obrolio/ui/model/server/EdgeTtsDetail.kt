/*
 * Gson-mapped settings for an Edge text-to-speech service: a type tag, a voice name and an output
 * directory.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EdgeTtsDetail(
    @SerializedName("type")
    val type: String = "edge",
    @SerializedName("voice")
    val voice: String = "zh-CN-XiaoxiaoNeural",
    @SerializedName("output_dir")
    val outputDir: String = "tmp/",
)
