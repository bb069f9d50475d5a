/*
 * Top-level configuration schema: a title, an integer version and its ordered sections.
 */
package cc.axyz.obrolio.plugin.config.model

data class ConfigSchema(
    val title: String,
    val version: Int,
    val sections: List<ConfigSection>
)
