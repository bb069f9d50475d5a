package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Server log settings.
 */
@Keep
data class LogConfig(
    @SerializedName("log_level") val logLevel: String = "INFO"
)
