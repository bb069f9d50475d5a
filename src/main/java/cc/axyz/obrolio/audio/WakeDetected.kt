/*
 * Wake-word event whose confidence is 1.0 unless another value is given.
 */
package cc.axyz.obrolio.audio

data class WakeDetected(
        val wakeWord: String,
        val confidence: Float = 1.0f
) : AudioEvent()
