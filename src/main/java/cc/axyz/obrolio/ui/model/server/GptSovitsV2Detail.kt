/*
 * Holds the settings for an HTTP speech-synthesis request as an immutable data class that Gson
 * maps to JSON through the @SerializedName keys. The values cover the reference audio and prompt,
 * sampling (topK, topP, temperature, repetitionPenalty, seed), text splitting and batching, and
 * streaming and speed. To change one setting, use copy().
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class GptSovitsV2Detail(
    @SerializedName("type")
    val type: String = "gpt_sovits_v2",

    @SerializedName("url")
    val url: String = "http://127.0.0.1:9880/tts",

    @SerializedName("output_dir")
    val outputDir: String = "tmp/",

    @SerializedName("text_lang")
    val textLang: String = "auto",

    @SerializedName("ref_audio_path")
    val refAudioPath: String = "demo.wav",

    @SerializedName("prompt_text")
    val promptText: String = "",

    @SerializedName("prompt_lang")
    val promptLang: String = "zh",

    @SerializedName("top_k")
    val topK: Int = 5,

    @SerializedName("top_p")
    val topP: Double = 1.0,

    @SerializedName("temperature")
    val temperature: Double = 1.0,

    @SerializedName("text_split_method")
    val textSplitMethod: String = "cut0",

    @SerializedName("batch_size")
    val batchSize: Int = 1,

    @SerializedName("batch_threshold")
    val batchThreshold: Double = 0.75,

    @SerializedName("split_bucket")
    val splitBucket: Boolean = true,

    @SerializedName("return_fragment")
    val returnFragment: Boolean = false,

    @SerializedName("speed_factor")
    val speedFactor: Double = 1.0,

    @SerializedName("streaming_mode")
    val streamingMode: Boolean = false,

    @SerializedName("seed")
    val seed: Int = -1,

    @SerializedName("parallel_infer")
    val parallelInfer: Boolean = true,

    @SerializedName("repetition_penalty")
    val repetitionPenalty: Double = 1.35,

    @SerializedName("aux_ref_audio_paths")
    val auxRefAudioPaths: List<String> = emptyList()
)
