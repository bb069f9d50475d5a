/*
 * Describes one plugin setting: its type, key and title, optional limits (pattern, min/max, step,
 * options), a default, a custom error message and dependencies; nothing here enforces them.
 */
package cc.axyz.obrolio.plugin.config.model

data class ConfigItem(
    val type: String,
    val key: String,
    val title: String,
    val hint: String? = null,
    val required: Boolean = false,
    val pattern: String? = null,
    val min: Number? = null,
    val max: Number? = null,
    val step: Int? = null,
    val options: List<String>? = null,
    val default: Any? = null,
    val errorMessage: String? = null,      // 自定义错误消息
    val dependencies: List<Dependency>? = null
)
