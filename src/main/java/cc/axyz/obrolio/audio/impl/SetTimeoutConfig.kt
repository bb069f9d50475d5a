/*
 * A config callback that sets a builder's timeoutMillis to 3000, which is three seconds.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.utils.ConfigBuilder

private object SetTimeoutConfig : ((cc.axyz.obrolio.utils.ConfigBuilder) -> Unit) {
  override fun invoke(config: ConfigBuilder) {
    config.timeoutMillis = 3000L
  }
}
