package cc.axyz.obrolio.audio

import cc.axyz.obrolio.utils.ConfigBuilder

object TimeoutDefaults : (ConfigBuilder) -> Unit {
    /**
     * Sets only intervalMillis; other builder fields keep their defaults.
     */
    override fun invoke(forLevel: ConfigBuilder) {
        forLevel.intervalMillis = 1000 // 1s
    }
}
