package cc.axyz.obrolio.audio

/**
 * An event that indicates speech has been recognized
 */
data class SpeechResult(val text: String) : AudioEvent()
