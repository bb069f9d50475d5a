/*
 * Runs a command through ProcessManager on the IO dispatcher and collects its output into an
 * ExecutionResult. The argument list is rootfsCmd, then baseMounts, then cmd, in that order.
 */
package cc.axyz.obrolio.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runProcess(
    processManager: ProcessManager,
    executablePath: String,
    rootfsCmd: List<String>,
    baseMounts: List<String>,
    cmd: List<String>,
): ExecutionResult = withContext(Dispatchers.IO) {
    val allArguments = rootfsCmd + baseMounts + cmd
    val stdoutOutput = StringBuilder()
    val stderrOutput = StringBuilder()
    var stderrPrelude: String? = null

    val exitCode = processManager.execute(
        executablePath = executablePath,
        arguments = allArguments,
        cwd = null,
        stdoutCollector = { line -> stdoutOutput.appendLine(line) },
        stderrCollector = collector@{ line ->
            if (stderrPrelude == null) {
                stderrPrelude = line
                return@collector
            }
            stderrOutput.appendLine(line)
        },
    )

    // trimEnd drops the final newline that appendLine leaves, along with any trailing whitespace.
    // stderrPrelude stays null if the process wrote nothing to stderr.
    ExecutionResult(
        stdout = stdoutOutput.toString().trimEnd(),
        exitCode = exitCode,
        stderr = stderrOutput.toString().trimEnd(),
        stderrPrelude = stderrPrelude?.trimEnd(),
    )
}
