/*
 * Describes a plugin's listing data, its mutable install, update and origin flags, and optional
 * Live2D models.
 */
package cc.axyz.obrolio.adapter.model

/**
 * Defaults mark a new entry as official, not installed, of python type, with no models.
 */
data class Plugin(
    val id: String,
    val title: String,
    val summary: String,
    val name: String,
    val description: String,
    val iconUrl: String = "",
    val downloadUrl: String = "",
    val author: String = "未知",
    val version: String = "",
    var isInstalled: Boolean = false,
    var isOfficial: Boolean = true,
    var isCustom: Boolean = false,
    var type: String = "python",
    var models: List<Live2DModel>? = null,
    var settings: Boolean = false,
    var buildIn: Boolean = false,
    var isUpdate: Boolean = false
)
