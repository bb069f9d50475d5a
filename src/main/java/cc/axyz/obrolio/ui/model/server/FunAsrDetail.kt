/*
 * Holds settings for a local FunASR recognizer: a type tag, a model directory and an output
 * directory, each defaulted and mapped to its JSON key.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FunAsrDetail(
    @SerializedName("type") val type: String = "fun_local",
    @SerializedName("model_dir") val modelDir: String = "models/SenseVoiceSmall",
    @SerializedName("output_dir") val outputDir: String = "tmp/"
)
