package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

/**
 * 获取新闻
 */
@Keep
data class ChinaNewsConfig(

    // 默认新闻类型
    var defaultRssUrl: String = "https://www.chinanews.com.cn/rss/society.xml",

    // 社会新闻
    var societyUrl: String = "https://www.chinanews.com.cn/rss/society.xml",

    // 国际新闻
    var worldUrl: String = "https://www.chinanews.com.cn/rss/world.xml",

    // 财经新闻
    var financeUrl: String = "https://www.chinanews.com.cn/rss/finance.xml",

    val helper: String = "获取新闻插件的配置，这里根据需要的新闻类型传入对应的url链接，默认支持社会、科技、财经新闻\n更多类型的新闻列表查看 [https://www.chinanews.com.cn/rss/](https://www.chinanews.com.cn/rss/)"
)
