/*
 * A Status with a fixed key and message and a null timeoutMillis; two instances are equal only
 * when both key and message match.
 */
package cc.axyz.obrolio.utils

/**
 * 基础状态
 *
 * @property key 状态标识
 * @property message 状态信息
 */
class BaseStatus(
    override val key: String,
    override val message: String
) : Status() {

    override val timeoutMillis: Long?
        get() = null

    override fun toString(): String {
        return "BaseStatus(key=$key, message=$message)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BaseStatus) return false
        if (key != other.key) return false
        if (message != other.message) return false
        return true
    }

    /**
     * Combines key and message with the usual 31 multiplier, so instances that are equal by equals
     * also share a hash code.
     */
    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + message.hashCode()
        return result
    }
}
