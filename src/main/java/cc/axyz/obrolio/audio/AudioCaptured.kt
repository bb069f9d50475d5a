package cc.axyz.obrolio.audio

/**
 * An event that indicates audio has been captured
 *
 * @param chunk The audio chunk that was captured
 */
data class AudioCaptured(val chunk: AudioChunk) : AudioEvent()
