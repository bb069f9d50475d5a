/*
 * Prints each message at or above minLevel to logcat at once, then queues a LogWriteTask with the
 * same fields on a single-thread executor, so those tasks run in call order, off the caller's
 * thread.
 */
package cc.axyz.obrolio.utils

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors

object AppLogger {

    val logExecutor = Executors.newSingleThreadExecutor()
    var minLevel = Log.VERBOSE
    /**
     * One formatter per thread, as SimpleDateFormat is not thread-safe; LogWriteTask reads it on
     * the executor thread.
     */
    val fileLogger = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    }


    fun info(tag: String, msg: String) {
        log(tag, Log.INFO, msg)
    }

    fun error(tag: String, msg: String) {
        log(tag, Log.ERROR, msg)
    }


    fun logRsaError(message: String, e: Exception) {
        log("RSA-OAEP-Compat", Log.ERROR, message, e)
    }

    private fun log(
        tag: String,
        level: Int,
        msg: String,
        throwable: Throwable? = null
    ) {
        if (level < minLevel) return

        if (throwable != null) {
            Log.println(level, tag, "$msg\n${Log.getStackTraceString(throwable)}")
        } else {
            Log.println(level, tag, msg)
        }

        logExecutor.execute(LogWriteTask(tag, level, msg, throwable))
    }
}
