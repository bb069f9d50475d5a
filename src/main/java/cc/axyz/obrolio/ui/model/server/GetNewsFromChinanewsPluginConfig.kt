package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * get_news_from_chinanews plugin: the default RSS url plus one url per news category. Defaults and
 * help text as in ChinaNewsConfig.
 */
@Keep
data class GetNewsFromChinanewsPluginConfig(
    @SerializedName("default_rss_url") val defaultRssUrl: String = ChinaNewsConfig().defaultRssUrl,
    @SerializedName("category_urls") val categoryUrls: Map<String, String> = mapOf(
        "society" to ChinaNewsConfig().societyUrl,
        "world" to ChinaNewsConfig().worldUrl,
        "finance" to ChinaNewsConfig().financeUrl
    ),
    val helper: String = ChinaNewsConfig().helper
)
