package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.utils.ConfigBuilder
import cc.axyz.obrolio.utils.LevelSetting
import cc.axyz.obrolio.utils.RateLimitedLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class ScopeHolder {

    companion object { var instance: ScopeHolder? = null }

    var active: Boolean = false

    var paused: Boolean = false

    /**
     * This is the parent job of scope. Cancelling it stops everything launched there.
     */
    val job = Job()

    val scope: CoroutineScope

    init {
        scope = CoroutineScope(Dispatchers.IO + job)

        // 按类名注册级别 3 的配置。
        val key = ScopeHolder::class.java.simpleName
        val builder = ConfigBuilder()
        // This applies the same 3000 ms level-3 interval that AudioSessionManager registers under
        // its own name.
        DefaultTimeoutConfigLambda(builder)
        val setting = LevelSetting(builder.interval)
        RateLimitedLog.registry.getOrPut(key) { ConcurrentHashMap() }[3] = setting
    }
}
