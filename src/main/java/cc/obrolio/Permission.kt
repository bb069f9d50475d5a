/*
 * Pairs manifest permission names with the explanation shown when requesting them.
 */
package cc.obrolio

data class Permission(
    val permissions: List<String>,
    val explanation: String
)
