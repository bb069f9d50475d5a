/*
 * Data holder pairing an emotion's numeric id with its display name.
 */
package cc.axyz.obrolio.ui.model

data class Emotion(val id: Int, val name: String)
