/*
 * Holds a single line of text paired with a Long time value.
 */
package cc.axyz.obrolio.utils

data class LrcLine(
    val time: Long,
    val text: String
)
