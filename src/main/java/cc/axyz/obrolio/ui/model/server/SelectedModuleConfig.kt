/*
 * Names the module chosen for each of six slots, keyed in JSON by upper-case names such as "VAD"
 * and "ASR".
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Every default is a plain name string; a key missing from parsed JSON keeps its default.
 */
@Keep
data class SelectedModuleConfig(
    @SerializedName("VAD") val vad: String = "SileroVAD",
    @SerializedName("ASR") val asr: String = "SherpaASR",
    @SerializedName("LLM") val llm: String = "ChatGLMLLM",
    @SerializedName("TTS") val tts: String = "EdgeTTS",
    @SerializedName("Memory") val memory: String = "nomem",
    @SerializedName("Intent") val intent: String = "function_call"
)
