/*
 * Passes each VAD activity's speech flag to the processor's handleVadActivity.
 */
package cc.axyz.obrolio.audio

class AudioChunkHandlerLambda(private val processor: VoiceProcessor) : suspend (VadActivity) -> Unit {
    override suspend fun invoke(activity: VadActivity) {
        processor.handleVadActivity(activity.isSpeech)
    }
}
