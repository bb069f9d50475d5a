/*
 * Wraps a byte payload as a Message; equality and hashing compare array contents, not array
 * identity.
 */
package unnamed

data class BinaryMessage(val data: ByteArray) : Message() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BinaryMessage) return false
        return data.contentEquals(other.data)
    }

    override fun hashCode(): Int {
        return data.contentHashCode()
    }
}
