/*
 * Gson-mapped settings for a FastGPT language-model service: a type tag, base URL, key and
 * variables.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The variables map is serialized as a JSON object of string pairs and defaults to two entries.
 */
@Keep
data class FastgptLlmDetail(
    @SerializedName("type")
    val type: String = "fastgpt",
    @SerializedName("base_url")
    val baseUrl: String = "https://host/api/v1",
    @SerializedName("api_key")
    val apiKey: String = "你的fastgpt密钥",
    @SerializedName("variables")
    val variables: Map<String, String> = mapOf("k" to "v", "k2" to "v2"),
)
