package cc.axyz.obrolio.audio

/**
 * An event that indicates speech has finished
 */
data class SpeechFinished(val error: String = "") : AudioEvent()
