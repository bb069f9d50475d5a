/*
 * Routes a clicked popup row to the details or uninstall callback of the adapter for the item that
 * opened the menu, then dismisses the popup. The type decides the casts: POPUP_ITEM_MODEL expects
 * a Live2DModelAdapter with a Live2DModel, and any other value expects a PluginAdapter with a
 * Plugin.
 */
package app.plugins

import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.ListPopupWindow
import androidx.recyclerview.widget.RecyclerView
import cc.axyz.obrolio.adapter.model.Live2DModel
import cc.axyz.obrolio.adapter.model.Plugin

/**
 * 弹窗项点击监听器
 *
 * 处理菜单项的点击事件，根据不同的项类型执行相应的操作，
 * 如预览或卸载项目。
 */
class PopupItemClickListener(private val adapter: RecyclerView.Adapter<*>, private val item: Any, private val popupWindow: ListPopupWindow, private val type: Int) :
    AdapterView.OnItemClickListener {

    /**
     * 处理菜单项点击事件
     *
     * 根据项类型和位置执行相应的操作。
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (type) {

            // 处理模型菜单项点击
            POPUP_ITEM_MODEL -> {
                // These casts throw ClassCastException if the adapter or the item does not match
                // the given type.
                val pluginAdapter = (adapter as Live2DModelAdapter)
                val listItem = item as Live2DModel
                when (position) {
                    // 预览
                    POPUP_MENU_DETAILS -> pluginAdapter.onDetailsClick(listItem)
                    // 卸载项目
                    POPUP_MENU_UNINSTALL -> pluginAdapter.onUninstallClick(listItem)
                }
                // A position other than 0 or 1 runs no callback but still closes the popup.
                popupWindow.dismiss()
            }

            // 处理插件菜单项点击
            else -> {
                val pluginAdapter = (adapter as PluginAdapter)
                val listItem = item as Plugin
                when (position) {
                    // 预览
                    POPUP_MENU_DETAILS -> pluginAdapter.onDetailsClick(listItem)
                    // 卸载项目
                    POPUP_MENU_UNINSTALL -> pluginAdapter.onUninstallClick(listItem)
                }
                popupWindow.dismiss()
            }
        }
    }

    companion object {

        // 适配器项点击
        const val POPUP_ITEM_MODEL = 0
        /**
         * Any value other than POPUP_ITEM_MODEL selects the plugin branch, not only this one.
         */
        const val POPUP_ITEM_PLUGIN = 1

        // 预览
        private const val POPUP_MENU_DETAILS = 0
        // 卸载项目
        private const val POPUP_MENU_UNINSTALL = 1
    }
}
