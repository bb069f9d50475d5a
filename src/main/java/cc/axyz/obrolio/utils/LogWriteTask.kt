/*
 * Runs on AppLogger's executor thread, turning one log call into a single text line of the form
 * [timestamp][level letter][tag] message, with the stack trace appended on a new line when a
 * throwable was given.
 */
package cc.axyz.obrolio.utils

import android.util.Log
import java.util.Date

class LogWriteTask(private val tag: String, private val level: Int, private val msg: String, private val throwable: Throwable?) : Runnable {
    override fun run() {
        try {
            val timestamp = AppLogger.fileLogger.get()?.format(Date())
            // Levels outside VERBOSE to ERROR, such as Log.ASSERT, print as ?.
            val levelStr = when (level) {
                Log.VERBOSE -> "V"
                Log.DEBUG -> "D"
                Log.INFO -> "I"
                Log.WARN -> "W"
                Log.ERROR -> "E"
                else -> "?"
            }

            val logLine = StringBuilder()
                .append("[$timestamp][$levelStr][$tag] $msg")
                .apply {
                    throwable?.let {
                        append("\n${Log.getStackTraceString(it)}")
                    }
                }
                .toString()

            // 日志行已生成，此处未写入文件
            synchronized(AppLogger) {
            }
        } catch (e: Exception) {
            Log.e("KLog", "Write to file failed", e)
        }
    }
}
