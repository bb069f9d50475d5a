/*
 * Holds text-to-speech server settings that Gson reads from snake_case JSON keys. Because every
 * parameter has a default, any key left out of the JSON keeps its default value.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Tts302aiDetail(
    @SerializedName("type") val type: String = "doubao",
    @SerializedName("api_url") val apiUrl: String = "https://api.302ai.cn/doubao/tts_hd",
    @SerializedName("authorization") val authorization: String = "Bearer ",
    @SerializedName("voice") val voice: String = "zh_female_wanwanxiaohe_moon_bigtts",
    @SerializedName("output_dir") val outputDir: String = "tmp/",
    @SerializedName("access_token") val accessToken: String = "你的302API密钥"
)
