/*
 * Holds one wake-up keyword entry: its text forms plus two float tuning values.
 */
package cc.axyz.obrolio.security

data class WakeupWords(
    val keyword: String,
    val originalPhrase: String,
    val tokens: String,
    val boostScore: Float,
    val triggeringThreshold: Float
)
