/*
 * Wraps a native Opus decoder reached through JNI. The companion loads opus_jni before first use,
 * and construction throws if the native handle comes back zero. decode rejects empty input and
 * turns a null native result into IllegalStateException. release frees the handle and zeroes it,
 * so a later call, including the one from finalize, does nothing.
 */
package cc.axyz.obrolio.audio

class OpusDecoder() {
    private var nativeHandle: Long = 0L

    init {
        nativeHandle = nativeCreate()
        if (nativeHandle == 0L) {
            throw IllegalStateException("Failed to initialize Opus decoder")
        }
    }

    companion object {
        init {
            System.loadLibrary("opus_jni")
        }
    }

    fun decode(opusData: ByteArray): ByteArray {
        require(opusData.isNotEmpty()) { "Opus data cannot be empty" }

        return nativeDecode(nativeHandle, opusData)
            ?: throw IllegalStateException("Decoding failed")
    }

    fun release() {
        if (nativeHandle != 0L) {
            nativeDestroy(nativeHandle)
            nativeHandle = 0L
        }
    }

    protected fun finalize() {
        release()
    }

    private external fun nativeCreate(): Long
    private external fun nativeDecode(handle: Long, opusData: ByteArray): ByteArray?
    private external fun nativeDestroy(handle: Long)
}
