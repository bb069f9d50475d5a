/*
 * Holds a type code and a byte payload whose equality and hashing use the array's contents rather
 * than its identity, so two frames with the same bytes are equal in sets and maps.
 */
package cc.axyz.obrolio.rpc

import java.util.Arrays

class BroadcastFrame (val type: Int, val data: ByteArray) {
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is BroadcastFrame) return false
        val that = o
        return this.type == that.type && Arrays.equals(this.data, that.data)
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        // Combines type and content hash with the usual multiplier of 31, which keeps it
        // consistent with equals.
        result = 31 * result + Arrays.hashCode(data)
        return result
    }

    override fun toString(): String {
        return "Message(type=$type, data=${data.contentToString()})"
    }
}
