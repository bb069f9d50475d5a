/*
 * Logs the flow's class name under the tag VoiceProcessor each time collection of the flow starts.
 */
package cc.axyz.obrolio.audio

import cc.axyz.obrolio.utils.AppLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onStart

private fun <T> Flow<T>.logFlowStart(): Flow<T> = onStart {
    AppLogger.info("VoiceProcessor", "Flow started: ${this@logFlowStart.javaClass.simpleName}")
}
