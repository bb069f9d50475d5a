/*
 * Immutable voice record holding id, display text, tags, audio path entries and optional badge,
 * language and gender.
 */
package cc.axyz.obrolio.ui.model

data class VoiceProfile(
    val id: String,
    val name: String,
    val description: String,
    val badge: String?,
    val tags: List<VoiceTag>,
    val audioPaths: List<AudioPathInfo>,
    val avatarUrl: String,
    val language: String?,
    val gender: String?
)
