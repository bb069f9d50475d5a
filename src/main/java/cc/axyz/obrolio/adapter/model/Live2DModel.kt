/*
 * Describes one Live2D model with its texts, folder, links, author, version and mutable install
 * status.
 */
package cc.axyz.obrolio.adapter.model

/**
 * Summary, description and dir fall back to name when omitted.
 */
data class Live2DModel(
    var name: String,
    var summary: String = name,
    var description: String = name,
    var dir: String = name,
    var url: String = "",
    var icon: String = "",
    var author: String = "佚名",
    var version: String = "v1.0",
    val checked: Boolean = false,
    var isInstalled: Boolean = true,
    var isInstalling: Boolean = false,
    var buttonText: String = "安装"
)
