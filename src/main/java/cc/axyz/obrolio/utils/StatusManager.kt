/*
 * Keeps keyed statuses and publishes, through a StateFlow, the message of the status with the
 * highest priority, or null when none remain. Putting a status replaces any status with the same
 * key. If the status has a timeout, a coroutine on the main dispatcher removes it later. Removal
 * cancels that coroutine and publishes the new top message.
 */
package cc.axyz.obrolio.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StatusManager {
    /**
     * SupervisorJob keeps one failing timer from cancelling the others. The timers run on the main
     * thread, so callers should also use the main thread because the maps are not synchronized.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val statuses = mutableMapOf<String, Status>()
    private val jobs = mutableMapOf<String, Job>()
    private val messageState = MutableStateFlow<String?>(null)

    val messages: StateFlow<String?> = messageState.asStateFlow()

    fun putStatus(status: Status) {
        // Removing first cancels the old entry's timer, so a stale timer cannot delete the new
        // status that has the same key.
        removeStatus(status.key)
        statuses[status.key] = status
        status.timeoutMillis?.let { timeout ->
            val job = scope.launch {
                delay(timeout)
                // When the timer fires, removeStatus also drops this job from jobs.
                removeStatus(status.key)
            }
            jobs[status.key] = job
        }
        refreshCurrentMessage()
    }

    private fun refreshCurrentMessage() {
        // mutableMapOf keeps insertion order and maxByOrNull returns the first maximum. Among
        // equal priorities, the status put earliest wins.
        val currentStatus = statuses.values.maxByOrNull { it.priority }
        messageState.value = currentStatus?.message
    }

    fun removeStatus(key: String) {
        jobs.remove(key)?.cancel()
        if (statuses.remove(key) != null) {
            refreshCurrentMessage()
        }
    }
}
