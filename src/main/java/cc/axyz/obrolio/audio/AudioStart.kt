package cc.axyz.obrolio.audio

/**
 * An event that indicates audio has started
 *
 * @param source The source of the audio start event
 */
data class AudioStart(
    val source: String = ""
) : AudioEvent()
