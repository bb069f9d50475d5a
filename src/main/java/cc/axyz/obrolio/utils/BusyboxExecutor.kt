/*
 * Runs archive commands through CommandRunner on the IO dispatcher, with extractDir as the working
 * directory. Extraction uses the busybox binary bundled in the app's native library directory, and
 * packing uses the system tar. Each function returns CommandRunner's ExecutionResult as it is.
 * BusyboxExecutionException is declared here but neither function throws it.
 */
package cc.axyz.obrolio.utils

import cc.obrolio.CommandRunner
import cc.obrolio.ExecutionResult
import cc.obrolio.ObroLioApplication
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BusyboxExecutor {
    suspend fun extractTar(extractDir: File, context: ObroLioApplication, tarFile: File): ExecutionResult {
        return withContext(Dispatchers.IO) {
            // The binary is found by its file path under nativeLibraryDir and run as an
            // executable, not loaded as a library. The archive path is the last argument.
            val busyboxPath = "${context.applicationInfo.nativeLibraryDir}/libbusybox.so"

            CommandRunner(extractDir).execute(
                executablePath = busyboxPath,
                args = listOf("", "", "", tarFile.path),
            )
        }
    }

    suspend fun tar(extractDir: File, tarFile: File): ExecutionResult {
        return withContext(Dispatchers.IO) {
            CommandRunner(extractDir).execute(
                executablePath = "/system/bin/tar",
                args = listOf("", "", tarFile.path),
            )
        }
    }

    class BusyboxExecutionException : Exception {
        constructor(message: String) : super(message)
        constructor(message: String, cause: Throwable) : super(message, cause)
    }
}
