/*
 * Reacts to a click on one Live2DModel row in a way fixed by the type given at construction: a
 * two-entry action popup, a change of the adapter's single selection, or its install callback.
 * Selection changes read and write the adapter's selectedPosition and lastSelectedPosition and
 * redraw the old row before calling onCheckedClick.
 */
package app.plugins

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.res.ResourcesCompat
import app.plugins.PopupItemClickListener.Companion.POPUP_ITEM_MODEL
import cc.obrolio.R
import cc.axyz.obrolio.adapter.model.Live2DModel

/**
 * 模型列表项点击监听器
 *
 * 处理模型列表项中不同控件的点击事件，包括更多操作菜单、选中和单选切换
 */
class PluginMenuClickListener(private val adapter : Live2DModelAdapter, private val model: Live2DModel, private val type: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (type) {

            // 处理更多操作菜单点击
            TYPE_MORE -> {

                // 获取主题颜色
                val typedValue = adapter.context.theme.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
                // Falls back to black if textColorPrimary cannot be resolved from the theme; the
                // TypedArray is recycled once the colour is read.
                val textColorPrimary = typedValue.getColor(0, Color.BLACK)
                typedValue.recycle()

                // 准备菜单数据
                val items = listOf("预览", "卸载")
                // PopupItemClickListener maps position 0 to details and 1 to uninstall, so these
                // three lists must keep this order.
                val icons = listOf(R.drawable.ic_menu_details, R.drawable.ic_menu_delete)
                val colors = listOf(
                    textColorPrimary,
                    ResourcesCompat.getColor(adapter.context.resources, R.color.colorDanger, adapter.context.theme)
                )

                val contentView = LayoutInflater.from(adapter.context).inflate(R.layout.item_ppw_model_menu, LinearLayout(adapter.context))
                
                // 创建菜单弹窗
                val popupWindow = ListPopupWindow(v.context)
                // Measuring with UNSPECIFIED specs gives the inflated layout's natural width,
                // which is used only to size the popup.
                contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                // Example: a measured width of 180 px with 16 px padding on each side gives a
                // popup 212 px wide.
                val popupWidth = contentView.measuredWidth + contentView.paddingLeft + contentView.paddingRight
                
                // 配置弹窗样式和行为
                popupWindow.width = popupWidth
                popupWindow.isModal = true
                popupWindow.dropDownGravity = Gravity.END
                popupWindow.anchorView = v
                popupWindow.setAdapter(MenuAdapter(adapter.context, items, icons, colors))
                popupWindow.setOnItemClickListener(PopupItemClickListener(adapter, model, popupWindow, POPUP_ITEM_MODEL))
                popupWindow.show()
            }

            // 处理选中点击
            TYPE_CHECKED -> {
                // indexOf gives -1 if the model is no longer in models, and the first index if it
                // appears twice.
                adapter.selectedPosition = adapter.models.indexOf(model)

                // Clicking the row that is already selected does nothing, so onCheckedClick fires
                // only on a change; -1 means no earlier row needs redrawing.
                if (adapter.lastSelectedPosition != adapter.selectedPosition) {
                    if (adapter.lastSelectedPosition != -1) {
                        adapter.notifyItemChanged(adapter.lastSelectedPosition)
                    }
                    adapter.lastSelectedPosition = adapter.selectedPosition
                    adapter.onCheckedClick(model)
                }
            }

            // 处理选中切换点击，同时刷新新选中项
            TYPE_RADIO -> {
                adapter.selectedPosition = adapter.models.indexOf(model)

                if (adapter.lastSelectedPosition != adapter.selectedPosition) {
                    if (adapter.lastSelectedPosition != -1) {
                        adapter.notifyItemChanged(adapter.lastSelectedPosition)
                    }
                    adapter.lastSelectedPosition = adapter.selectedPosition
                    // Unlike TYPE_CHECKED, this branch also redraws the newly selected row.
                    adapter.notifyItemChanged(adapter.lastSelectedPosition)
                    adapter.onCheckedClick(model)
                }
            }

            // 默认处理 - 触发安装回调
            else -> adapter.onInstallClick(model)
        }
    }

    companion object {

        // 显示更多操作菜单
        const val TYPE_MORE = 0
        // 选中点击
        const val TYPE_CHECKED = 1
        // 选中和切换点击
        const val TYPE_RADIO = 2
    }
}
