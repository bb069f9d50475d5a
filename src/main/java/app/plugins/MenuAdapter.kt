/*
 * Turns three parallel lists into rows for a ListPopupWindow, each showing the text at its
 * position in that position's colour with an optional icon, and reuses a recycled row view when
 * one is offered.
 */
package app.plugins

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import cc.obrolio.R

/**
 * 菜单选项适配器
 *
 * 该类是一个自定义的BaseAdapter，用于在ListPopupWindow中显示菜单选项。
 * 它管理菜单项的文本、图标和颜色。
 */
class MenuAdapter(
    val context: Context,

    // 菜单项文本列表
    val items: List<String>,

    // 菜单项图标资源ID列表
    val icons: List<Int>,

    // 菜单项文本颜色列表
    val colors: List<Int>
) : BaseAdapter() {

    // 返回菜单项的总数
    override fun getCount() = items.size

    // 根据位置获取菜单项
    override fun getItem(position: Int) = items[position]

    // 根据位置获取菜单项ID
    override fun getItemId(position: Int) = position.toLong()

    /**
     * 生成菜单项的视图
     *
     * 为每个菜单项创建或复用视图，并设置文本、颜色和图标显示。
     *
     * @param position 菜单项位置
     * @param convertView 可复用的视图
     * @param parent 父容器
     * @return 配置好的菜单项视图
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // 复用视图或创建新视图
        val view = convertView ?: LayoutInflater.from(context).inflate(
            R.layout.item_ppw_model_menu, parent, false
        )

        // 获取视图组件
        val textView = view.findViewById<TextView>(R.id.item_ppw_menu_item_text)
        val imageView = view.findViewById<ImageView>(R.id.item_ppw_menu_item_icon)

        // 设置菜单项文本和颜色
        textView.text = items[position]
        // colors must hold at least as many entries as items, since indexing past its end throws;
        // icons may be shorter.
        textView.setTextColor(colors[position])

        // 设置菜单项图标，没有图标时隐藏
        if (position < icons.size && icons[position] != 0) {
            // A missing icon entry or a resource ID of 0 hides the icon instead of failing.
            imageView.visibility = View.VISIBLE
            imageView.setImageResource(icons[position])
        } else {
            // Visibility is set on both branches because a recycled view may keep the state of the
            // row it showed before.
            imageView.visibility = View.GONE
        }

        return view
    }
}
