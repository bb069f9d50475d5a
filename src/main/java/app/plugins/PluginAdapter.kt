/*
 * Shows plugins as item_plugins rows through PluginViewHolder, with each row's icon, an author
 * badge and buttons chosen from the plugin's update and install flags. An update takes precedence
 * over install, and both send their click to onInstallClick. An installed plugin instead gets a
 * settings button, shown only when plugin.settings is true, and a more button whose popup menu
 * routes to details or uninstall. resolveColor turns color resources into theme-aware values for
 * the badge and the menu, and the adapter only reads the plugin list and its flags.
 */
package app.plugins

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import cc.obrolio.R
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.security.NoOpClientConfigurer
import cc.axyz.obrolio.security.TrustManagerHolder
import coil.ImageLoader
import coil.load
import okhttp3.OkHttpClient
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

class PluginAdapter(
    private val context: Context,
    private val plugins: ArrayList<Plugin>,
    private val onInstallClick: (Plugin) -> Unit,
    private val onSettingsClick: (Plugin) -> Unit,
    private val onDetailsClick: (Plugin) -> Unit,
    private val onUninstallClick: (Plugin) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = plugins.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The cast holds only because onCreateViewHolder creates nothing but PluginViewHolder.
        val pluginHolder = holder as PluginViewHolder
        val plugin = plugins[position]

        // With an empty iconUrl only the placeholder is shown.
        if (plugin.iconUrl.isNotEmpty()) {
            // 使用应用的信任管理器创建图片请求客户端
            val imageLoader = ImageLoader.Builder(context)
                .callFactory {
                    // A new ImageLoader is built on every bind that has an icon URL, and its
                    // OkHttpClient uses a TLS context holding only the trust manager from
                    // TrustManagerHolder; the !! throws NullPointerException if that holder has
                    // none.
                    val trustManager = TrustManagerHolder.trustManager!!
                    val sslContext = SSLContext.getInstance("TLS")
                    // Passing null key managers and a null random source lets the provider use its
                    // defaults for both.
                    sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
                    val builder = OkHttpClient.Builder()
                    // OkHttp takes the socket factory together with the same trust manager that
                    // built it.
                    builder.sslSocketFactory(sslContext.socketFactory, trustManager)
                    NoOpClientConfigurer(builder)
                    builder.build()
                }
                .build()
            // 加载中/加载失败占位图
            pluginHolder.icon.load(plugin.iconUrl, imageLoader) {
                placeholder(R.drawable.placeholder_image)
                error(R.drawable.placeholder_image)
            }
        } else {
            // Loading the placeholder explicitly also replaces an image that a recycled view still
            // shows.
            pluginHolder.icon.load(R.drawable.placeholder_image)
        }
        pluginHolder.titleView.text = plugin.title
        pluginHolder.summaryView.text = plugin.summary

        with(pluginHolder.authorView) {
            if (plugin.isOfficial) {
                text = "官方"
                // Official plugins get a fixed label, the official colors and the enabled mic
                // icon, while the else branch shows the author's name with the unofficial colors
                // and the disabled mic icon.
                setBackgroundColor(resolveColor(R.color.official_bg_color))
                setTextColor(resolveColor(R.color.official_text_color))
                val drawableEnabled =
                    ResourcesCompat.getDrawable(this@PluginAdapter.context.resources, R.drawable.mic_enabled, this@PluginAdapter.context.theme)
                drawableEnabled?.setBounds(0, 0, drawableEnabled.intrinsicWidth, drawableEnabled.intrinsicHeight)
                setCompoundDrawablesRelative(drawableEnabled,null,null,null)
            } else {
                text = plugin.author
                setBackgroundColor(resolveColor(R.color.unofficial_bg_color))
                setTextColor(resolveColor(R.color.unofficial_text_color))
                val drawableDisabled =
                    ResourcesCompat.getDrawable(this@PluginAdapter.context.resources, R.drawable.mic_disabled, this@PluginAdapter.context.theme)
                drawableDisabled?.setBounds(0, 0, drawableDisabled.intrinsicWidth, drawableDisabled.intrinsicHeight)
                setCompoundDrawablesRelative(drawableDisabled,null,null,null)
            }
        }

        // 反向启用
        val isEnableInstall = !plugin.isInstalled
        // 是否需要更新
        val isUpdate = plugin.isUpdate

        // The update check comes first, so a plugin flagged for update shows only the update
        // button even when it is installed.
        with(pluginHolder) {
            // 需要更新,只显示更新按钮
            if (isUpdate) {
                actionButton.visibility = View.VISIBLE
                settingsButton.visibility = View.GONE
                moreButton.visibility = View.GONE
                actionButton.text = "更新"
                // Update and install share onInstallClick, so the callback gets the same plugin in
                // both cases and can only tell them apart from its fields.
                actionButton.setOnClickListener {
                    onInstallClick(plugin)
                }
            } else if (isEnableInstall) {
                actionButton.visibility = View.VISIBLE
                settingsButton.visibility = View.GONE
                moreButton.visibility = View.GONE
                actionButton.text = "安装"
                actionButton.setOnClickListener {
                    onInstallClick(plugin)
                }
            } else {
                actionButton.visibility = View.GONE
                settingsButton.visibility = View.VISIBLE
                moreButton.visibility = View.VISIBLE

                // 设置按钮
                settingsButton.setOnClickListener {
                    onSettingsClick(plugin)
                }
                // This overrides the VISIBLE set just above, and the listener stays attached even
                // when the button is hidden.
                settingsButton.visibility = if (plugin.settings) View.VISIBLE else View.GONE

                // The menu, its colors and its popup are built anew on each click.
                moreButton.setOnClickListener { view ->

                    val attributes = context.theme.obtainStyledAttributes(
                        intArrayOf(android.R.attr.textColorPrimary)
                    )
                    // Uses the theme's primary text color, falling back to black when the
                    // attribute is missing; recycle releases the TypedArray.
                    val textColor = attributes.getColor(0, Color.BLACK)
                    attributes.recycle()

                    val menuItems = listOf(
                        "详情",
                        "卸载"
                    )
                    val menuIcons = listOf(
                        R.drawable.info,
                        R.drawable.delete
                    )
                    // The labels, icons and colors each list details first and uninstall second,
                    // the same order the item-click handler below dispatches on.
                    val menuColor = listOf(
                        textColor,
                        resolveColor(R.color.red)
                    )

                    // With a non-null root, inflate attaches the layout to it and returns the
                    // root, so contentView is a LinearLayout wrapping one popup row, used here
                    // only for measuring.
                    val contentView = LayoutInflater.from(context).inflate(R.layout.item_popup, LinearLayout(context))
                    val listPopupWindow = ListPopupWindow(view.context)

                    // Measuring with UNSPECIFIED gives the row's natural width, and padding is
                    // added on top: a measured 180 px with 16 px on each side gives a 212 px
                    // popup.
                    contentView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    val measuredWidth = contentView.measuredWidth
                    val width = measuredWidth + contentView.paddingLeft + contentView.paddingRight

                    listPopupWindow.width = width
                    // A modal popup takes all touch and key input while it is shown.
                    listPopupWindow.isModal = true
                    listPopupWindow.setDropDownGravity(Gravity.END)
                    listPopupWindow.anchorView = view
                    listPopupWindow.setAdapter(
                        MenuAdapter(
                            context,
                            menuItems,
                            menuIcons,
                            menuColor
                        )
                    )
                    // Index 0 opens details and 1 uninstalls; any other index only dismisses the
                    // popup.
                    listPopupWindow.setOnItemClickListener { _, _, i, _ ->
                        when (i) {
                            0 -> onDetailsClick(plugin)
                            1 -> onUninstallClick(plugin)
                        }
                        listPopupWindow.dismiss()
                    }
                    listPopupWindow.show()
                }
            }
        }
    }

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PluginViewHolder(LayoutInflater.from(context).inflate(R.layout.item_plugins, parent, false))

    /**
     * Resolving against the context's theme lets themed color resources follow the current theme.
     */
    fun resolveColor(@ColorRes colorRes: Int): Int {
        return ResourcesCompat.getColor(context.resources, colorRes, context.theme)
    }
}
