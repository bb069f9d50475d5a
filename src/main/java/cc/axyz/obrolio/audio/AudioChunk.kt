/*
 * Holds a block of audio bytes with its timestamp, and compares and hashes the bytes by content,
 * so chunks with equal bytes match in sets and maps.
 */
package cc.axyz.obrolio.audio

data class AudioChunk(val data: ByteArray, val timestamp: Long) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioChunk) return false
        if (!data.contentEquals(other.data)) return false
        return timestamp == other.timestamp
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }
}
