/*
 * Shows a list of Live2D models as rows of one layout. Each icon comes from a web address, a file
 * under the app's files directory or a placeholder, and the controls depend on whether the model
 * is installed. A model that is not installed shows only an install button, which is disabled and
 * shows the model's own text while it installs. An installed model shows a radio, an uninstall
 * button and a row click for details. Every action goes back to the caller through the callbacks
 * with the row's model, while the radio state comes from selectedPosition, which selectPosition
 * updates.
 */
package app.plugins

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import cc.obrolio.R
import cc.axyz.obrolio.adapter.model.Live2DModel
import cc.axyz.obrolio.fragment.DetailsCallback
import cc.axyz.obrolio.fragment.ModelClickListener
import cc.axyz.obrolio.fragment.ModelSelectListener
import cc.axyz.obrolio.fragment.UninstallCallback
import coil.ImageLoader
import coil.load
import java.io.File

/**
 * Live2D 模型适配器
 */
class Live2DModelAdapter(
    private val context: Context,
    private val models: ArrayList<Live2DModel>,
    private val onInstallClick: ModelClickListener,
    private val onCheckedClick: ModelSelectListener,
    private val onDetailsClick: DetailsCallback,
    private val onUninstallClick: UninstallCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // 图片加载器
    private val imageLoader = ImageLoader.Builder(context)
        .callFactory { HttpClientProvider() }
        .build()
    // 当前选中的位置
    private var lastSelectedPosition = -1
    /**
     * Setting this directly changes which row binds as checked, but it skips the row refresh and
     * the lastSelectedPosition tracking that selectPosition does; -1 means no row is checked.
     */
    var selectedPosition = -1

    /**
     * Every row uses the same layout and holder, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_live2d_selected, parent, false)
        return ModelViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds only because onCreateViewHolder never creates any other holder type.
        val modelHolder = holder as ModelViewHolder
        val model = models[position]

        // 加载图标, 无可用图标时使用默认图
        val iconSource = if (model.icon.contains("http")) {
            // Any icon string containing "http" anywhere is passed to Coil unchanged as a remote
            // address.
            model.icon
        } else if (model.icon.isNotEmpty()){
            val file = File(context.filesDir, "live2d/${model.icon}")
            if (file.exists()) {
                Uri.fromFile(file).toString()
            } else {
                // iconSource is a String in the two cases above and a drawable resource id here,
                // and Coil's load accepts both.
                R.drawable.placeholder_image
            }
        } else{
            R.drawable.placeholder_image
        }

        // 加载中/加载失败占位图
        modelHolder.avatarImage.load(iconSource, imageLoader) {
            // The placeholder shows while loading and also replaces a failed load.
            placeholder(R.drawable.placeholder_image)
            error(R.drawable.placeholder_image)
        }

        // 显示名称
        modelHolder.nameText.text = model.name
        // 显示描述
        modelHolder.detailText.text = model.summary

        // 显示模型作者
        modelHolder.badgeText.text = model.author
        // The badge gets the unofficial colors and the disabled mic icon for every model, whatever
        // its author.
        modelHolder.badgeText.setBackgroundColor(ResourcesCompat.getColor(context.resources, R.color.unofficial_bg_color, context.theme))
        modelHolder.badgeText.setTextColor(ResourcesCompat.getColor(context.resources, R.color.unofficial_text_color, context.theme))
        val drawableDisabled = ResourcesCompat.getDrawable(context.resources, R.drawable.mic_disabled, context.theme)
        // setCompoundDrawablesRelative uses the drawable's current bounds, so without this the
        // icon would draw at zero size; a missing drawable stays null and is skipped.
        drawableDisabled?.setBounds(0, 0, drawableDisabled.intrinsicWidth, drawableDisabled.intrinsicHeight)
        modelHolder.badgeText.setCompoundDrawablesRelative(drawableDisabled,null,null,null)


        // 是否选中
        val isChecked = selectedPosition == position
        // The checked state is set on every bind because recycled holders keep the state of the
        // row they showed before.
        modelHolder.selectedRadio.isChecked = isChecked
        val isEnableInstall = model.isInstalled

        // install底部按钮
        val removeButton = modelHolder.removeButton
        val previewButton = modelHolder.previewButton

        // 如果没有安装, 显示模型安装按钮
        if (!isEnableInstall) {
            previewButton.visibility = View.VISIBLE
            removeButton.visibility = View.GONE
            modelHolder.selectedRadio.visibility = View.GONE
            // This clears a details listener that a recycled view may still hold from an earlier
            // installed model.
            modelHolder.itemView.setOnClickListener(null)

            if (model.isInstalling) {
                // While installing, the caller-supplied buttonText replaces the label, and
                // disabling the button keeps a second install from starting.
                previewButton.text = model.buttonText
                previewButton.isEnabled = false
            } else {
                previewButton.text = "安装"
                previewButton.isEnabled = true
                previewButton.setOnClickListener {
                    onInstallClick.invoke(model)
                }
            }
        } else {
            // 如果已安装,只显示单选按钮和卸载按钮
            previewButton.visibility = View.GONE
            removeButton.visibility = View.VISIBLE
            modelHolder.selectedRadio.visibility = View.VISIBLE

            removeButton.setOnClickListener {
                onUninstallClick.invoke(model)
            }

            // The click only reports the model; the radio's shown state is set again from
            // selectedPosition whenever the row is rebound.
            modelHolder.selectedRadio.setOnClickListener {
                onCheckedClick.invoke(model)
            }

            // 点击整个item查看详情
            modelHolder.itemView.setOnClickListener {
                onDetailsClick.invoke(model)
            }
        }
    }

    override fun getItemCount() = models.size

    // 外部选中
    fun selectPosition(position: Int) {
        // Out-of-range positions, including -1, are ignored, so this method cannot clear the
        // selection.
        if (position >= 0 && position < models.size) {
            selectedPosition = position
            notifyItemChanged(position)

            // Selecting row 2 and then row 5 rebinds row 5 and then row 2; on the first call
            // lastSelectedPosition is -1, so only the new row refreshes.
            if (lastSelectedPosition != -1) {
                notifyItemChanged(lastSelectedPosition)
            }

            lastSelectedPosition = position
        }
    }
}
