/*
 * Plugin settings mapped from JSON: comma-separated device entries, a base URL and an API key.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep stops shrinking from removing the fields that Gson reaches by reflection.
 */
@Keep
data class HomeAssistantPluginConfig(
    @SerializedName("devices")
    val devices: List<String> = listOf(
        "客厅,玩具灯,switch.cuco_cn_460494544_cp1_on_p_2_1",
        "卧室,台灯,switch.iot_cn_831898993_socn1_on_p_2_1"
    ),
    @SerializedName("base_url")
    val baseUrl: String = "http://homeassistant.local:8123",
    @SerializedName("api_key")
    val apiKey: String = "你的home assistant api访问令牌"
)
