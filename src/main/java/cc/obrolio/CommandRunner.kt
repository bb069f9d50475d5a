/*
 * Runs an external executable in workDir with the entries of env added to its environment, feeding
 * each output line or chunk to a handler. execute collects both streams into strings through
 * runProcess. runProcess starts the process and two ProcessStreamReader threads, given this runner
 * and stream index 0 or 1. It waits for exit, then joins both threads. The process, thread and
 * running fields hold the one active run and are cleared when it ends, so setEnv must come before
 * a run to affect it.
 */
package cc.obrolio

import java.io.File

class CommandRunner(val workDir: File) {

    var process: Process? = null
    var stdoutThread: Thread? = null
    var stderrThread: Thread? = null

    var running = false

    val env = HashMap<String, String>()

    fun execute(executablePath: String, args: List<String>): ExecutionResult {
        val stdout = StringBuilder()
        val stderr = StringBuilder()
        // Null when the process could not start or the wait failed, because runProcess catches
        // every exception.
        val exitCode = runProcess(
            executablePath = executablePath,
            args = args,
            stdoutHandler = StdoutCollector(stdout),
            stderrHandler = StderrCollector(stderr),
            printDebug = false
        )
        return ExecutionResult(
            stdout = stdout.toString(),
            stderr = stderr.toString(),
            exitCode = exitCode
        )
    }

    fun runProcess(
        executablePath: String,
        args: List<String>,
        stdoutHandler: (String) -> Unit,
        stderrHandler: (String) -> Unit,
        printDebug: Boolean
    ): Int? {
        running = true
        var exitCode: Int? = null

        try {
            val command = listOf(executablePath) + args
            val processBuilder = ProcessBuilder(command)
            processBuilder.directory(workDir)

            // Set environment variables
            for ((key, value) in env) {
                processBuilder.environment()[key] = value
            }

            process = processBuilder.start()

            stdoutThread = Thread(ProcessStreamReader(printDebug, this, stdoutHandler, 0))
                .apply { name = "${File(executablePath).name} stdout" }

            stderrThread = Thread(ProcessStreamReader(printDebug, this, stderrHandler, 1))
                .apply { name = "${File(executablePath).name} stderr" }

            stdoutThread?.start()
            stderrThread?.start()

            exitCode = process?.waitFor()

            // Joining after exit means execute never reads the builders while a reader thread may
            // still be appending.
            stdoutThread?.join()
            stderrThread?.join()

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs even after an exception, so a failed start never leaves running true or a stale
            // process reference.
            running = false
            process = null
            stdoutThread = null
            stderrThread = null
        }

        return exitCode
    }

    fun setEnv(key: String, value: String) {
        env[key] = value
    }
}
