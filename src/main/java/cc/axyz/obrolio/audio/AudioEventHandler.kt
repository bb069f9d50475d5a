/*
 * Routes each audio event using the shared VoiceProcessor state. Start and stop events are only
 * logged, and output chunks go to the recorder. Every captured chunk reaches the wake detector
 * first, whatever else happens to it.
 */
package cc.axyz.obrolio.audio

import cc.axyz.obrolio.utils.AppLogger

class AudioEventHandler(private val processor: VoiceProcessor) {
    suspend operator fun invoke(audioEvent: AudioEvent) {
        when (audioEvent) {
            is AudioStartEvent -> {
                AppLogger.info("VoiceProcessor", "Audio start: ")
            }

            is AudioStopEvent -> {
                AppLogger.info("VoiceProcessor", "Audio stopped: ")
            }

            is AudioCapturedEvent -> {
                processor.wakeDetector.process(audioEvent.chunk)
                // Captured audio goes on only while the recorder is not playing or wake detection
                // is disabled. VAD also needs cloudReady, and the cloud recognizer is skipped when
                // it is null.
                if (!processor.recorder.sessionState.isPlaying || processor.wakeDetectorDisabled) {
                    if (processor.cloudReady) {
                        processor.vadDetector.process(audioEvent.chunk)
                    }
                    processor.cloudRecognizer?.processAudio(audioEvent.chunk)
                }
            }

            is AudioOutputEvent -> {
                processor.recorder.output(audioEvent.chunk)
            }
        }
    }
}
