/*
 * Crashes the app on purpose when a debugger is attached or awaited, or when SignatureUtils
 * rejects the app signature, first writing a fixed UTF-8 note to crash_log.txt in the app's files
 * directory.
 */
package cc.axyz.obrolio.security

import android.content.Context
import android.os.Debug

import java.io.File
import java.io.FileOutputStream

class DebugCrashLogger(private val context: Context) {
    fun log() {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            val crashFile = File(context.filesDir, "crash_log.txt")
            // Without append mode this replaces any earlier crash_log.txt, so only the latest note
            // remains.
            val fos = FileOutputStream(crashFile)
            fos.write("\u68c0\u6d4b\u5230\u8c03\u8bd5\u5668\u8fde\u63a5".toByteArray(Charsets.UTF_8))
            fos.flush()
            fos.close()
            // Nothing here catches this exception, so it reaches log()'s caller.
            throw NullPointerException()
        }

        // 验证应用签名
        if (!SignatureUtils.isSignatureValid(context)) {
            // 产生空指针异常导致崩溃
            val crashFile = File(context.filesDir, "crash_log.txt")
            val fos = FileOutputStream(crashFile)
            fos.write("\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25".toByteArray(Charsets.UTF_8))
            fos.flush()
            fos.close()
            throw NullPointerException()
        }
    }
}
