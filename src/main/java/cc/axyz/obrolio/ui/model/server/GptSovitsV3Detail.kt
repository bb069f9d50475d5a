/*
 * Holds the settings for a GPT-SoVITS v3 speech server, which Gson maps to and from snake_case
 * JSON keys through SerializedName. Every parameter has a default, so Kotlin generates a
 * no-argument constructor that Gson uses, and keys missing from the JSON keep these default
 * values.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep stops code shrinking from stripping or renaming the class and its fields, which Gson finds
 * by reflection.
 */
@Keep
data class GptSovitsV3Detail(
    @SerializedName("type")
    val type: String = "gpt_sovits_v3",
    @SerializedName("url")
    val url: String = "http://127.0.0.1:9880",
    @SerializedName("output_dir")
    val outputDir: String = "tmp/",
    @SerializedName("text_language")
    val textLanguage: String = "auto",
    @SerializedName("refer_wav_path")
    val referWavPath: String = "caixukun.wav",
    @SerializedName("prompt_language")
    val promptLanguage: String = "zh",
    @SerializedName("prompt_text")
    val promptText: String = "",
    @SerializedName("top_k")
    val topK: Int = 15,
    @SerializedName("top_p")
    val topP: Double = 1.0,
    @SerializedName("temperature")
    val temperature: Double = 1.0,
    @SerializedName("cut_punc")
    val cutPunc: String = "",
    @SerializedName("speed")
    val speed: Double = 1.0,
    @SerializedName("inp_refs")
    val inpRefs: List<String> = listOf<String>(),
    @SerializedName("sample_steps")
    val sampleSteps: Int = 32,
    @SerializedName("if_sr")
    val ifSr: Boolean = false
)
