/*
 * Maps the five plugin settings to snake_case JSON keys through Gson's SerializedName, so each
 * Kotlin property name can differ from its key.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor; Gson can use it, leaving
 * any key absent from the JSON at its default.
 */
@Keep
data class PluginsConfig(
    @SerializedName("get_weather")
    val getWeather: GetWeatherPluginConfig = GetWeatherPluginConfig(),

    @SerializedName("get_news_from_chinanews")
    val getNewsFromChinanews: GetNewsFromChinanewsPluginConfig = GetNewsFromChinanewsPluginConfig(),

    @SerializedName("get_news_from_newsnow")
    val getNewsFromNewsnow: GetNewsFromNewsnowPluginConfig = GetNewsFromNewsnowPluginConfig(),

    @SerializedName("home_assistant")
    val homeAssistant: HomeAssistantPluginConfig = HomeAssistantPluginConfig(),

    @SerializedName("play_music")
    val playMusic: PlayMusicPluginConfig = PlayMusicPluginConfig()
)
