package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

/**
 * The weather plugin's settings in the older Plugins model; the keys of GetWeatherPluginConfig.
 */
@Keep
data class WeatherConfig(
    var apiHost: String = "",
    var apiKey: String = "",
    var defaultLocation: String = "",
)
