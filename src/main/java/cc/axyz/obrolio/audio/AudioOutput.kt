package cc.axyz.obrolio.audio

/**
 * An event that indicates audio has been output
 * @property chunk AudioChunk
 */
data class AudioOutput(val chunk: AudioChunk) : AudioEvent()
