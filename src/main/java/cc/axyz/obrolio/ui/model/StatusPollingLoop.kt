/*
 * Marks the servers with ids "0" through "10" as ONLINE in the view model's servers list, one per
 * second, and repeats these passes on Dispatchers.IO until the scope stops being active.
 */
package cc.axyz.obrolio.ui.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 0–10 号服务在线状态轮询。
 */
internal object StatusPollingLoop {
    suspend fun poll(scope: CoroutineScope, viewModel: McpServerViewModel) {
        // isActive is checked only between passes. Each pass takes about 12 seconds: one initial
        // delay plus 11 delays, one per id.
        while (scope.isActive) {
            withContext(Dispatchers.IO) {
                OnlineStatusMarker.mark(viewModel)
            }
        }
    }

    private object OnlineStatusMarker {
        suspend fun mark(viewModel: McpServerViewModel) {
            delay(1_000)
            // 依次将 0-10 号服务标记为在线，每次间隔 1 秒
            for (id in 0..10) {
                // A new list is assigned, and entries with other ids stay unchanged.
                viewModel.servers.value = viewModel.servers.value.map {
                    if (it.id == id.toString()) it.copy(status = ServerStatus.ONLINE) else it
                }
                delay(1_000)
            }
        }
    }
}
