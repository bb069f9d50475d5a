package cc.axyz.obrolio.utils

/**
 * Rate limit of one log level: at most one line per interval milliseconds (0 means no limit).
 * lastTime is when the last line went out; RateLimitedLog locks on this object to update it.
 */
class LevelSetting(val interval: Long) {
    var lastTime: Long = 0L
}
