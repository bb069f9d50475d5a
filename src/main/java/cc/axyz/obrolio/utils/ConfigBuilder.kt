package cc.axyz.obrolio.utils

/**
 * Builds the interval of a LevelSetting, in milliseconds. Callers name the same value interval,
 * intervalMillis, timeoutMillis or level.
 */
class ConfigBuilder {
    var interval: Long = 0L

    var intervalMillis: Long
        get() = interval
        set(value) {
            interval = value
        }

    var timeoutMillis: Long
        get() = interval
        set(value) {
            interval = value
        }

    var level: Long
        get() = interval
        set(value) {
            interval = value
        }
}
