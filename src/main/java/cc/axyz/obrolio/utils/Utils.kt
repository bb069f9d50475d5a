/*
 * Shared helpers: a single FileUtils instance that vibrate and runProot delegate to, an audio
 * duration lookup, image downscaling to JPEG, and JNI entry points into a native library. The
 * native library is loaded when the object is first initialized. proot reports its output lines
 * through OutputCallback.
 */
package cc.axyz.obrolio.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull

object Utils {
    val extractor: FileUtils = FileUtils()

    /**
     * This runs during object initialization, after extractor is created. The native library is
     * therefore loaded before any external function here can be reached.
     */
    init {
        System.loadLibrary("")
    }

    private val lock: ReentrantLock = ReentrantLock()
    val octetStreamType = "application/octet-stream".toMediaTypeOrNull()

    fun vibrate(context: Context, millis: Long) = extractor.vibrate(context, millis)

    fun runProot(context: Context, args: List<String>, binds: List<java.io.File>, onOut: ((String) -> Unit)?, onErr: (String) -> Unit): Int =
        extractor.runProot(context, args, binds, onOut, onErr)

    /**
     * The audio file's length in milliseconds, or null when it cannot be read.
     */
    fun getAudioDuration(path: String): Long? = try {
        // Any exception, for example from an unreadable path, becomes null. A missing or
        // non-numeric duration also yields null through toLongOrNull.
        val retriever = android.media.MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } finally {
            // release runs even when reading fails, which frees the retriever.
            retriever.release()
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Writes the image at source to output as JPEG, scaled so its longer side is at most maxSize,
     * and returns the output's file Uri.
     */
    fun compressImageToUri(context: Context, source: Uri, output: File, maxSize: Int = 1080, quality: Int = 80): Uri {
        // The first pass decodes only the dimensions, so no pixel memory is allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample size while halving once more would still leave the longer side at or
        // above maxSize. For example, with 4000 px and maxSize 1080: 4000/2 = 2000 is at least
        // 1080, so sample becomes 2; 4000/4 = 1000 is less, so the loop stops. A failed bounds
        // decode leaves sample at 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // The stream is reopened because the first decode consumed it. A null bitmap here becomes
        // an IOException.
        val decoded = context.contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IOException("Cannot decode image: $source")
        // The exact scale finishes the resize: a 2000 px side gives a scale of 0.54 and a result
        // of 1080 px. Images at or below maxSize keep their size.
        val scale = maxSize.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
        } else decoded
        // Missing parent folders are created first so FileOutputStream can open the file.
        output.parentFile?.mkdirs()
        FileOutputStream(output).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return Uri.fromFile(output)
    }

    @JvmStatic
    external fun setLibDir(dir: String): Unit

    @JvmStatic
    external fun setRootfsDir(dir: String): Unit

    @JvmStatic
    external fun setCacheDir(dir: String): Unit

    @JvmStatic
    external fun proot(obj: OutputCallback, args: Array<out String>): Unit

    /**
     * Native code calls this with proot's output one line at a time; a line may be null.
     */
    interface OutputCallback {
        fun onStdout(line: String?)

        fun onStderr(line: String?)
    }
}
