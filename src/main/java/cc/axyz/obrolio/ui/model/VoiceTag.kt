/*
 * Wraps one tag name; VoiceProfile holds a list of these.
 */
package cc.axyz.obrolio.ui.model

data class VoiceTag(
    val tagName: String
)
