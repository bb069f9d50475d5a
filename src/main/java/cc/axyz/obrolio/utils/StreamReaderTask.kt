/*
 * A Runnable that reads one of a process's streams through ProcessManager.readStream and forwards
 * each line to the listener.
 */
package cc.axyz.obrolio.utils

class StreamReaderTask(
    private val this_pm: ProcessManager,
    private val process: Process,
    private val listener: ((String) -> Unit)?,
    private val isSTDOUT: Int
) : Runnable {
    override fun run() {
        // 0 selects stdout; any other value selects stderr.
        when (isSTDOUT) {
            0 -> this_pm.readStream(
                process.inputStream,
                listener
            )

            else -> this_pm.readStream(process.errorStream, listener)
        }
    }
}
