package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * get_weather plugin; helper is the markdown help shown above the fields.
 */
@Keep
data class GetWeatherPluginConfig(
    @SerializedName("api_host") val apiHost: String = "",
    @SerializedName("api_key") val apiKey: String = "",
    @SerializedName("default_location") val defaultLocation: String = "",
    val helper: String = ""
)
