/*
 * Holds settings for a Fish Speech text-to-speech service as an immutable record that Gson
 * converts to and from JSON, with each property mapped to its snake_case key by @SerializedName.
 * Reference audio and reference text are lists, each holding one entry by default. Sampling
 * values, token and chunk limits, output format, channel count, sample rate and the API endpoint
 * all come with defaults.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class FishSpeechDetail(
    @SerializedName("type") val type: String = "fishspeech",
    @SerializedName("output_dir") val outputDir: String = "tmp/",
    @SerializedName("response_format") val responseFormat: String = "wav",
    @SerializedName("reference_id") val referenceId: String? = null,
    @SerializedName("reference_audio") val referenceAudio: List<String> = listOf("config/assets/wakeup_words.wav"),
    @SerializedName("reference_text") val referenceText: List<String> = listOf("哈喽啊，我是小智啦，声音好听的台湾女孩一枚，超开心认识你耶，最近在忙啥，别忘了给我来点有趣的料哦，我超爱听八卦的啦"),
    @SerializedName("normalize") val normalize: Boolean = true,
    @SerializedName("max_new_tokens") val maxNewTokens: Int = 1024,
    @SerializedName("chunk_length") val chunkLength: Int = 200,
    @SerializedName("top_p") val topP: Double = 0.7,
    @SerializedName("repetition_penalty") val repetitionPenalty: Double = 1.2,
    @SerializedName("temperature") val temperature: Double = 0.7,
    @SerializedName("streaming") val streaming: Boolean = false,
    @SerializedName("use_memory_cache") val useMemoryCache: String = "on",
    @SerializedName("seed") val seed: Int? = null,
    @SerializedName("channels") val channels: Int = 1,
    @SerializedName("rate") val rate: Int = 44100,
    @SerializedName("api_key") val apiKey: String = "你的api_key",
    @SerializedName("api_url") val apiUrl: String = "http://127.0.0.1:8080/v1/tts"
)
