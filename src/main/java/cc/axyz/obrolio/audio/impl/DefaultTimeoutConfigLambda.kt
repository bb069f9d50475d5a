/*
 * Sets a ConfigBuilder's interval to 3000 ms for ScopeHolder's log registration.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.utils.ConfigBuilder

val DefaultTimeoutConfigLambda: (ConfigBuilder) -> Unit = { config ->
    config.interval = 3000L
}
