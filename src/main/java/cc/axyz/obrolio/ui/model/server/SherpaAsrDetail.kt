/*
 * Holds settings for a speech recognizer chosen by its type string, giving the model directory and
 * the output directory, read from JSON.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SherpaAsrDetail(
    @SerializedName("type") val type: String = "sherpa_onnx_local",
    @SerializedName("model_dir") val modelDir: String = "models/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17",
    @SerializedName("output_dir") val outputDir: String = "tmp/"
)
