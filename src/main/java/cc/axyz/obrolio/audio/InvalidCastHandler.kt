/*
 * Rejects every VadResult by throwing ClassCastException and never reads the processor.
 */
package cc.axyz.obrolio.audio

class InvalidCastHandler(private val processor: VoiceProcessor) {
    suspend operator fun invoke(vadResult: VadResult) {
        throw ClassCastException()
    }
}
