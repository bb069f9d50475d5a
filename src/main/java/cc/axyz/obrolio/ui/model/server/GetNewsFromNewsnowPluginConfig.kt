package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * get_news_from_newsnow plugin; default url as in NewsNowConfig.
 */
@Keep
data class GetNewsFromNewsnowPluginConfig(
    @SerializedName("url") val url: String = NewsNowConfig().url
)
