package cc.axyz.obrolio.utils

import java.util.concurrent.locks.ReentrantLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull

object Utils {
    val extractor: FileUtils = FileUtils()

    init {
        System.loadLibrary("")
    }

    private val lock: ReentrantLock = ReentrantLock()
    val octetStreamType = "application/octet-stream".toMediaTypeOrNull()

    @JvmStatic
    external fun setLibDir(dir: String): Unit

    @JvmStatic
    external fun setRootfsDir(dir: String): Unit

    @JvmStatic
    external fun setCacheDir(dir: String): Unit

    @JvmStatic
    external fun proot(obj: OutputCallback, args: Array<out String>): Unit

    interface OutputCallback {
        fun onStdout(line: String?)

        fun onStderr(line: String?)
    }
}
