/*
 * Stamps each error line with the local date and time down to milliseconds, then stores it in the
 * shared LogRingBuffer while holding its lock.
 */
package cc.axyz.obrolio.tools

import java.text.SimpleDateFormat
import java.util.Locale

object ErrorLogWriter : (String) -> Unit {
    override fun invoke(it: String) {
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        val timeStr = timestamp.format(System.currentTimeMillis())
        synchronized(LogRingBuffer.lock) {
            LogRingBuffer.lines[LogRingBuffer.writeIndex] = "$timeStr $it"
            // The index wraps at 256: after a write to slot 255 the next line goes to slot 0,
            // overwriting the oldest entry.
            LogRingBuffer.writeIndex = (LogRingBuffer.writeIndex + 1) % 256
        }
    }
}
