/*
 * Bundles three strings, target, condition and action, into one value type.
 */
package cc.axyz.obrolio.plugin.config.model

data class Dependency(val target: String, val condition: String, val action: String)
