/*
 * Holds mutable Home Assistant connection settings plus a list of devices.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

/**
 * Each default device entry packs three comma-separated fields into one string.
 */
@Keep
data class HomeAssistantConfig(var devices: List<String> = mutableListOf(
    "客厅,玩具灯,switch.cuco_cn_460494544_cp1_on_p_2_1",
    "卧室,台灯,switch.iot_cn_831898993_socn1_on_p_2_1"
),
var baseUrl: String = "http://homeassistant.local:8123",
var apiKey: String = "你的home assistant api访问令牌"
)
