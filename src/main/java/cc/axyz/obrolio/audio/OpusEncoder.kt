/*
 * Wraps a native Opus encoder through JNI in the same way as OpusDecoder. The library is loaded
 * once, the handle is checked for zero at construction, and release zeroes the handle so the
 * finalize call cannot destroy it twice.
 */
package cc.axyz.obrolio.audio

class OpusEncoder {
    private var nativeHandle: Long = 0L

    init {
        nativeHandle = nativeCreate()
        if (nativeHandle == 0L) {
            throw IllegalStateException("Failed to initialize Opus encoder")
        }
    }

    companion object {
        init {
            System.loadLibrary("opus_jni")
        }
    }

    fun encode(pcmFrame: ByteArray): ByteArray {
        // 960 samples at 2 bytes each give 1920 bytes. Any other frame size fails require with
        // IllegalArgumentException before native code runs, and a null encoder result becomes
        // IllegalStateException.
        require(pcmFrame.size == 960 * 2) { "PCM frame must be 1920 bytes (960 samples)" }

        return nativeEncode(nativeHandle, pcmFrame)
            ?: throw IllegalStateException("Encoding failed")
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
    private external fun nativeEncode(handle: Long, pcmFrame: ByteArray): ByteArray?
    private external fun nativeDestroy(handle: Long)
}
