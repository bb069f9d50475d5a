/*
 * Reacts to TTS audio events. When playback starts, it pauses voice activity detection, or resumes
 * it if the wake detector is disabled. When playback pauses, it resumes detection. Events other
 * than PlayEvent and PauseEvent do nothing.
 */
package cc.axyz.obrolio.audio

import cc.obrolio.MainActivity
import cc.axyz.obrolio.utils.AppLogger

class TtsEventSuspendLambda(private val processor: VoiceProcessor) : suspend (AudioEvent) -> Unit {
    override suspend fun invoke(event: AudioEvent) {
        when (event) {
            is PlayEvent -> {
                AppLogger.info("VoiceProcessor", "handleTtsStart: ${processor.wakeDetectorDisabled}")
                if (!processor.wakeDetectorDisabled) {
                    AppLogger.info("VoiceProcessor", "handleTtsStart: vadPause")
                    processor.vadPause("SystemEvent.TtsPlayStarted")
                } else {
                    processor.vadResume()
                }
                MainActivity.activityRef
            }

            is PauseEvent -> {
                with(processor) {
                    AppLogger.info("VoiceProcessor", "handleTtsEnd")
                    processor.vadResume()
                }
            }
        }
    }
}
