/*
 * Writes debug messages to the Android log, keyed by the caller's simple class name; a message is
 * dropped when its setting's interval is positive and has not yet elapsed since the last printed
 * one.
 */
package cc.axyz.obrolio.utils

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

object RateLimitedLog {

    val loggers = ConcurrentHashMap<String, MutableMap<Int, LevelSetting>>()

    /**
     * 日志输出函数
     *
     * @param obj 外部调用者，自动获取名字，利用名字实现分配日志输出速率
     * @param msg 输出日志内容
     */
    fun logRateLimited(obj: Any, tag: String, msg: String) {
        // 获取调用者名称
        val callerName = obj.javaClass.simpleName
        // 优先使用调用者的速率限制器
        val loggerSettings = loggers[callerName]
        // Falls back to the "default" entry when the caller has no DEBUG entry.
        val levelSetting = loggerSettings?.get(Log.DEBUG) ?: loggers["default"]?.get(Log.DEBUG)

        // 如果完全没有配置，直接输出
        if (levelSetting == null) {
            Log.println(Log.DEBUG, tag, msg)
            return
        }
        // Locking the setting keeps the time check and the lastTime update atomic across threads.
        synchronized(levelSetting) {
            val now = System.currentTimeMillis()
            // 速率限制检查：间隔为0表示不限制；其余根据间隔判断
            if (levelSetting.interval > 0 && now - levelSetting.lastTime < levelSetting.interval) {
                return // 静默丢弃
            }
            Log.println(Log.DEBUG, tag, msg)
            levelSetting.lastTime = now
        }

    }
}
