/*
 * Reacts to speech-recognition events by updating VoiceProcessor fields, StatusTracker and the UI.
 * FlushEvent is only logged. SpeechFinishedEvent resumes or pauses VAD depending on playback.
 * SpeechResultEvent ends the recognizing phase and shows the text. EndEvent pauses VAD and resets
 * the status, floating window and activity to the wake-word prompt.
 */
package cc.axyz.obrolio.audio

import cc.obrolio.hideFloatingWindow
import cc.obrolio.MainActivity
import cc.obrolio.MainActivityRunnable
import cc.obrolio.MainActivityUiHelper
import cc.obrolio.RecorderService
import cc.axyz.obrolio.tools.StatusTracker
import cc.axyz.obrolio.utils.AppLogger
import kotlinx.coroutines.launch
import unnamed.RecorderControl

class SpeechEventHandler(private val processor: VoiceProcessor) {
    suspend operator fun invoke(audioEvent: AudioEvent) {
        when (audioEvent) {
            is FlushEvent -> {
                AppLogger.info("VoiceProcessor", "Speech started")
            }

            is SpeechFinishedEvent -> {
                AppLogger.info("VoiceProcessor", "Speech finished isFullDuplex: ${processor.wakeDetectorDisabled} isPlaying: ${processor.recorder.sessionState.isPlaying}")

                // Uses the same gate as the capture path in AudioEventHandler.
                // handleVadActivity(true) runs only if vadResume returns true. During playback
                // with wake detection enabled, VAD is paused instead.
                if (processor.wakeDetectorDisabled || !processor.recorder.sessionState.isPlaying) {
                    if (processor.vadResume()) {
                        processor.handleVadActivity(true)
                    }
                } else {
                    processor.vadPause("SystemEvent.SpeechFinished")
                }
            }

            is SpeechResultEvent -> {
                val recognizedText = audioEvent.text
                // Clears recognizing, sets status 4 and turns off the listening indicator before
                // the recognized text is shown as a remote message.
                processor.recognizing = false
                StatusTracker.setStatus(4, "正在思考中🤔...")
                MainActivityUiHelper.setListening(false)
                MainActivityUiHelper.showRemoteMessage(recognizedText)
            }

            is EndEvent -> {
                AppLogger.error("VoiceProcessor", "Speech disconnected")
                processor.vadPause("SystemEvent.SpeechDisconnected")
                StatusTracker.setStatus(
                    1,
                    "请说唤醒词唤醒..."
                )
                // Both references are read through get(), and each UI step is skipped when its
                // owner is null. The floating window is hidden by a coroutine on the service's
                // scope rather than inline.
                RecorderService.serviceRef.get()?.let { service ->
                    service.scope.launch { hideFloatingWindow(service, false) }
                }
                MainActivity.activityRef.get()?.let { activity ->
                    activity.runOnUiThread(MainActivityRunnable(activity, 1))
                    activity.updateVoiceStatus()
                    // Status "B" is removed from the activity's message queue here, and "B1" from
                    // the floating window's queue below.
                    activity.messageQueue.removeStatus("B")
                }
                RecorderControl.showFloatingStatus("请说唤醒词唤醒...")
                RecorderService.serviceRef.get()?.floatingWindow?.statusQueue?.removeStatus("B1")
            }
        }
    }
}
