/*
 * Holds voice activity detection settings: the type, the score threshold, the model directory, and
 * the shortest silence, in milliseconds, that the detector counts.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SileroVadDetail(
    @SerializedName("type") val type: String = "silero",
    @SerializedName("threshold") val threshold: Double = 0.5,
    @SerializedName("model_dir") val modelDir: String = "models/snakers4_silero-vad",
    @SerializedName("min_silence_duration_ms") val minSilenceDurationMs: Int = 700
)
