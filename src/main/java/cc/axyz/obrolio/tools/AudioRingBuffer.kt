package cc.axyz.obrolio.tools

/**
 * Byte FIFO for microphone PCM: chunks of any size go in, fixed-size frames come out.
 * The capacity grows when a write does not fit.
 */
class AudioRingBuffer(capacity: Int = 1920 * 8) {
    private var buffer = ByteArray(capacity)
    private var head = 0
    private var size = 0

    @Synchronized
    fun write(data: ByteArray) {
        if (size + data.size > buffer.size) {
            val grown = ByteArray(maxOf(buffer.size * 2, size + data.size))
            for (i in 0 until size) grown[i] = buffer[(head + i) % buffer.size]
            buffer = grown
            head = 0
        }
        for (i in data.indices) buffer[(head + size + i) % buffer.size] = data[i]
        size += data.size
    }

    /**
     * Takes exactly length bytes, or returns null while fewer are buffered.
     */
    @Synchronized
    fun read(length: Int): ByteArray? {
        if (size < length) return null
        val out = ByteArray(length)
        for (i in 0 until length) out[i] = buffer[(head + i) % buffer.size]
        head = (head + length) % buffer.size
        size -= length
        return out
    }
}
