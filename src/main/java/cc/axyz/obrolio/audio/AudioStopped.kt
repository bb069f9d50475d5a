package cc.axyz.obrolio.audio

/**
 * An event that indicates audio has stopped recording
 */
data class AudioStopped(
    val source: String = ""
) : AudioEvent()
