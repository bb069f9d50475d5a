/*
 * Holds the server's address, ports, websocket URL, timezone offset and nested auth settings, each
 * read from a snake_case JSON key.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor and any key missing from
 * the JSON keeps its default.
 */
@Keep
data class ServerConfig(
    @SerializedName("ip") val ip: String = "0.0.0.0",
    @SerializedName("port") val port: Int = 8000,
    @SerializedName("ota_port") val otaPort: Int = 8002,
    @SerializedName("websocket") val websocket: String = "ws://127.0.0.1:8000/obrolio/v1/",
    @SerializedName("timezone_offset") val timezoneOffset: Int = 8,
    @SerializedName("auth") val auth: AuthConfig = AuthConfig()
)
