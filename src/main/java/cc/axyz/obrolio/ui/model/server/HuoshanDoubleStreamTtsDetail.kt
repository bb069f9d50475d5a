/*
 * Streaming text-to-speech settings mapped from JSON: a type tag, a WebSocket URL, credentials, a
 * resource id and a speaker.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-arg constructor and Gson keeps these defaults
 * for keys missing from the JSON.
 */
@Keep
data class HuoshanDoubleStreamTtsDetail(
    @SerializedName("type")
    val type: String = "huoshan_double_stream",
    @SerializedName("ws_url")
    val wsUrl: String = "wss://openspeech.bytedance.com/api/v3/tts/bidirection",
    @SerializedName("appid")
    val appId: String = "你的火山引擎语音合成服务appid",
    @SerializedName("access_token")
    val accessToken: String = "你的火山引擎语音合成服务access_token",
    @SerializedName("resource_id")
    val resourceId: String = "volc.service_type.10029",
    @SerializedName("speaker")
    val speaker: String = "zh_female_wanwanxiaohe_moon_bigtts"
)
