/*
 * Holds one mutable base URL, whose default ends with an empty id query parameter.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

@Keep
data class NewsNowConfig(
    var url: String = "https://newsnow.busiyi.world/api/s?id=",
)
