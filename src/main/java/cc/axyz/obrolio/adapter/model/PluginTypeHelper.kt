/*
 * Turns plugin type strings into PluginType values, ignoring case.
 */
package cc.axyz.obrolio.adapter.model

/**
 * 插件类型帮助类
 */
object PluginTypeHelper {
    /**
     * 根据类型字符串获取PluginType枚举值
     */
    fun getPluginType(type: String): PluginType {
        // Case is ignored, so "Live2D" gives LIVE2D, while "lua" or an unknown string falls
        // through to PYTHON.
        return when (type.lowercase()) {
            "python" -> PluginType.PYTHON
            "live2d" -> PluginType.LIVE2D
            else -> PluginType.PYTHON // 默认为Python插件
        }
    }
    
    /**
     * 检查是否为Live2D插件
     */
    fun isLive2D(type: String?): Boolean {
        // A null type yields false rather than throwing.
        return type != null && type.compareTo("live2d", ignoreCase = true) == 0
    }
}
