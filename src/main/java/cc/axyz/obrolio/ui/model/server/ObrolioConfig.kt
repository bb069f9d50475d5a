package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The hello the server answers a device with; the audio parameters match the device's own hello
 * (16 kHz mono opus, 60 ms frames).
 */
@Keep
data class ObrolioConfig(
    @SerializedName("type") val type: String = "hello",
    @SerializedName("version") val version: Int = 1,
    @SerializedName("transport") val transport: String = "websocket",
    @SerializedName("audio_params") val audioParams: Map<String, Any> = mapOf(
        "format" to "opus",
        "sample_rate" to 16000,
        "channels" to 1,
        "frame_duration" to 60
    )
)
