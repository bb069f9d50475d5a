package cc.axyz.obrolio.utils

/**
 * A status line; the one with the highest priority is shown. Without a timeout it stays until
 * removed.
 */
abstract class Status(val priority: Int = 0) {
    abstract val key: String
    abstract val message: String
    open val timeoutMillis: Long? = null
}
