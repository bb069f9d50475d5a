/*
 * Wraps the throwable in a SystemError and hands it to AudioEvents.emitEvent.
 */
package cc.axyz.obrolio.audio

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<AudioEvent>.emitSystemError(e: Throwable) {
    AudioEvents.emitEvent(SystemError(e))
}
