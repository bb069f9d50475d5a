/*
 * Holds one queued drawing command, a draw type plus an optional integer parameter array, with
 * equality, hashing and text output based on the array's contents rather than on array identity.
 */
package cc.axyz.obrolio.view

class DrawAction(val type: DrawType, val params: IntArray?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DrawAction) return false
        if (type != other.type) return false
        if (!params.contentEquals(other.params)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (params?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DrawAction(type=$type, params=${params.contentToString()})"
    }
}
