package cc.axyz.obrolio.tools.mcp

import cc.axyz.obrolio.plugin.util.ProotLauncher
import kotlinx.coroutines.Job

/**
 * State of the local agent app: the process running it, the job watching it, and whether it has
 * reported "ready". callback gets (uuid, success, error) from the load in progress.
 */
object AgentState {
    @Volatile
    var launcher: ProotLauncher? = null
    @Volatile
    var job: Job? = null
    @Volatile
    var ready = false
    var active: Boolean
        get() = ready
        set(value) {
            ready = value
        }
    @Volatile
    var callback: ((String, Boolean, String) -> Unit)? = null
}
