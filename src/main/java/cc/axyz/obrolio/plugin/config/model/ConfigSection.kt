/*
 * Groups configuration items under one title, forming a single section of a schema.
 */
package cc.axyz.obrolio.plugin.config.model

data class ConfigSection(
    val title: String,
    val items: List<ConfigItem>
)
