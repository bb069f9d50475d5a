/*
 * Groups the five plugin configurations into one value, with every field defaulting to a fresh
 * instance, so `Plugins()` is fully populated.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

@Keep
data class Plugins(
    val weatherConfig: WeatherConfig = WeatherConfig(),
    val chinaNewsConfig: ChinaNewsConfig = ChinaNewsConfig(),
    val newsNowConfig: NewsNowConfig = NewsNowConfig(),
    val homeAssistantConfig: HomeAssistantConfig = HomeAssistantConfig(),
    val playMusicConfig: PlayMusicConfig = PlayMusicConfig()
)
