package cc.axyz.obrolio.tools

import cc.axyz.obrolio.plugin.util.ProotLauncher
import kotlinx.coroutines.Job

/**
 * The local server's last 256 output lines, oldest overwritten first, and the process and job
 * that run it. writeIndex is the slot the next line goes to.
 */
object LogRingBuffer {
    val lock = Any()
    val lines = arrayOfNulls<String>(256)
    @Volatile
    var writeIndex = 0
    @Volatile
    var launcher: ProotLauncher? = null
    @Volatile
    var job: Job? = null
}
