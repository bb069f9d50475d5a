/*
 * Describes an agent's speaking voice: its identity, volume, pitch and rate tuning, and an
 * optional emotion, language and gender.
 */
package cc.axyz.obrolio.ui.model

import androidx.annotation.Keep

@Keep
data class AgentVoice(
    val id: String,
    val name: String,
    val volume: Float = 0f,
    val pitch: Float = 0f,
    val rate: Float = 1f,
    val emotion: Emotion? = null,
    val language: String? = null,
    val gender: String? = null
)
