package cc.axyz.obrolio.activity

import androidx.navigation.ui.AppBarConfiguration

/**
 * 函数式接口适配器 - 用于处理导航向上事件的回调
 * 
 * 这个适配器实现了AppBarConfiguration.OnNavigateUpListener接口，
 * 提供了导航向上按钮的处理逻辑。
 * 
 * @param callback 被适配的回调
 */
class NavigateUpListenerAdapter(private val callback: FalseSupplier) : AppBarConfiguration.OnNavigateUpListener {
    
    /**
     * 处理导航向上事件
     * 
     * @return 总是返回false
     */
    override fun onNavigateUp(): Boolean {
        // Returning false reports the up event as not handled here.
        return false
    }
}
