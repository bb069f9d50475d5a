/*
 * Ticks every 200 ms while recording is on, publishing elapsed time and progress into the view
 * model state, and stops recording once 20 seconds have passed.
 */
package cc.axyz.obrolio.ui.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.Locale

internal suspend fun VoiceCloneViewModel.elapsedTimeLoop(scope: CoroutineScope) {
    val limit = 20000
    while (state.value.isRecording && scope.isActive) {
        val duration = System.currentTimeMillis() - startTime
        val seconds = duration / 1000
        val timeText =
            String.format(Locale.getDefault(), "0:00/%d:%02d", seconds / 60, seconds % 60)
        // Example: 12500 ms gives 12 seconds, the text "0:00/0:12" and progress 0.625.
        mutableState.value = mutableState.value.copy(timeInfo = timeText, progress = duration / 20000f)
        if (duration > limit) {
            stopRecording()
            break
        }
        delay(200)
    }
}
