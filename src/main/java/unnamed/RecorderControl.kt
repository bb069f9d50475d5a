/*
 * Groups helpers that set the music volume, send media keys, post statuses to the running recorder
 * service's floating window, start that service, turn strings and files into FilePath values, and
 * build length-prefixed frames. Most helpers sit in the companion object and reach shared state
 * through ObroLioApplication.instance or RecorderService.serviceRef. The floating-window helpers
 * and launchServiceTask do nothing when serviceRef holds no service. Instances themselves carry
 * only a type code that execute checks.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent

import androidx.core.content.ContextCompat

import filesystem.ByteBuf
import app.filesystem.FilePath
import filesystem.PathBytes

import cc.obrolio.EmptyIntentBlock
import cc.obrolio.RecorderService
import cc.obrolio.showFloatingWindow
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.mcp.board.BoardCallback
import cc.axyz.obrolio.mcp.board.BoardHandler
import cc.axyz.obrolio.mcp.board.BoardListener
import cc.axyz.obrolio.mcp.board.BoardObserver
import cc.axyz.obrolio.utils.BaseStatus
import cc.axyz.obrolio.utils.TempStatus

import com.live2d.sdk.cubism.framework.motion.ACubismMotion
import com.live2d.sdk.cubism.framework.motion.IBeganMotionCallback
import com.live2d.sdk.cubism.framework.motion.IFinishedMotionCallback

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.launch

import kotlin.text.Charsets

class RecorderControl(val type: Int) : BoardHandler, BoardCallback, IFinishedMotionCallback, IBeganMotionCallback, BoardListener,
    BoardObserver {
    override fun execute(motion: ACubismMotion?) {
        when (type) {
            10 -> {
                motion.toString()
            }

            else -> {
                motion.toString()
            }
        }
    }
    /**
     * Sets the music stream to volume percent of its maximum, without showing the volume UI.
     */
    fun setOutputVolume(volume: Int) {
        // Throws NullPointerException if the application instance is not available.
        val app = ObroLioApplication.instance.get()!!
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Integer division truncates, so volume 50 with a maximum of 15 gives 750 / 100 = 7.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume * max / 100, 0)
    }
    companion object {
        // The name is the part after the last separator; a lone volume prefix has an empty name.
        fun hasNonBlankName(path: FilePath): Boolean {
            var nameBytes = path.bytes
            // The lookup for c.b runs only when c.a does not occur in the bytes.
            var index = nameBytes.lastIndexOf(okio.internal.c.a)
            if (index == -1) {
                index = nameBytes.lastIndexOf(okio.internal.c.b)
            }
            // A separator as the last byte leaves an empty name, so the result is false.
            if (index != -1) {
                nameBytes = nameBytes.substring(index + 1)
            } else if (path.volumeLetter() != null && nameBytes.size == 2) {
                nameBytes = PathBytes.EMPTY
            }
            // A name made only of whitespace counts as blank.
            return !nameBytes.utf8().isBlank()
        }
        fun toFilePath(text: String, normalize: Boolean): FilePath {
            val buffer = ByteBuf()
            // The text reaches c.d as UTF-8 bytes.
            buffer.writeUtf8(text)
            return okio.internal.c.d(buffer, normalize)
        }
        fun fileToPath(file: File): FilePath {
            // File paths are always converted with normalize = false.
            return toFilePath(file.toString(), false)
        }
        fun sendMediaKey(keyCode: Int) {
            val app = ObroLioApplication.instance.get()!!
            val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            val times = System.currentTimeMillis()
            // Down and up share one timestamp and a repeat count of 0, so receivers see a single
            // complete press. The down event is sent first.
            audioManager.dispatchMediaKeyEvent(
                KeyEvent(
                    times,
                    times,
                    KeyEvent.ACTION_DOWN,
                    keyCode,
                    0
                )
            )
            audioManager.dispatchMediaKeyEvent(
                KeyEvent(
                    times,
                    times,
                    KeyEvent.ACTION_UP,
                    keyCode,
                    0
                )
            )
        }
        fun showFloatingMessage(message: String) {
            val service: RecorderService? = RecorderService.serviceRef.get()

            if (service != null) {
                // The third value grows with the message, so a 10-character message gives 3000.
                service.floatingWindow.statusQueue.putStatus(TempStatus("B1", message, message.length * 300L))
            }
        }
        fun showFloatingStatus(status: String) {
            val service: RecorderService? = RecorderService.serviceRef.get()

            if (service != null) {
                service.floatingWindow.statusQueue.putStatus(BaseStatus("A1", status))
            }
        }
        fun launchServiceTask(action: Int = 2, text: String? = null) {
            val service: RecorderService? = RecorderService.serviceRef.get()
            if (service != null) {
                // The coroutine runs in the service's scope rather than the caller's.
                service.scope.launch { showFloatingWindow(service, text, action) }
            }
        }

        fun startServiceIntent(context: Context, action: String, configureIntent: Intent.() -> Unit) {
            val intent = Intent(context, RecorderService::class.java).apply {
                // The action is set before configureIntent runs, so the block can still replace
                // it.
                this.action = action
                configureIntent()
            }

            // From API 26, the started service must call startForeground promptly, or the system
            // stops it.
            ContextCompat.startForegroundService(context, intent)
        }

        fun startRecorderService(context: Context, action: String = "ACTION_START_FOREGROUND_SERVICE") {
            startServiceIntent(context, action, EmptyIntentBlock)
        }
        // Frame layout: type byte, little-endian payload length, payload.
        @JvmStatic
        fun encodeFrame(data: String): ByteArray {
            val frameDataBytes = data.toByteArray(Charsets.UTF_8)
            // The length counts UTF-8 bytes, not characters, so "é" gives 2.
            val length = frameDataBytes.size
            // The capacity fits the frame exactly. For example, "hi" yields 7 bytes: 01, then 02
            // 00 00 00, then its two bytes.
            val buffer = ByteBuffer.allocate(1 + 4 + length)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            buffer.put(0x1.toByte())

            // This uses the same little-endian type-and-length header that MessageFramer reads.
            buffer.putInt(length)
            buffer.put(frameDataBytes)

            buffer.flip()
            // array() returns the whole backing array and ignores flip, so the result equals the
            // frame only because the capacity matches the frame size.
            return buffer.array()
        }
    }
}

/**
 * The extension form of [RecorderControl.toFilePath].
 */
fun String.toFilePath(normalize: Boolean): FilePath = RecorderControl.toFilePath(this, normalize)
