/*
 * Holds one text-to-speech backend's settings as an immutable value that Gson maps to and from
 * JSON, binding each property to a snake_case key.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Since every parameter has a default, Kotlin emits a no-argument constructor, so Gson gives keys
 * missing from the JSON these defaults rather than null.
 */
@Keep
data class GizwitsTtsDetail(
    @SerializedName("type")
    val type: String = "doubao",

    @SerializedName("api_url")
    val apiUrl: String = "https://bytedance.gizwitsapi.com/api/v1/tts",

    @SerializedName("authorization")
    val authorization: String = "Bearer ",

    @SerializedName("voice")
    val voice: String = "zh_female_wanwanxiaohe_moon_bigtts",

    @SerializedName("output_dir")
    val outputDir: String = "tmp/",

    @SerializedName("access_token")
    val accessToken: String = "你的机智云API key"
)
