package cc.axyz.obrolio.utils

/**
 * Named intervals for ConfigBuilder.level.
 */
object LogLevel {
    // No rate limit: every line is logged
    const val ALL = 0L
}
