package app.plugins

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cc.obrolio.R
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textview.MaterialTextView

/**
 * Live2D模型视图持有者
 *
 * 该类是RecyclerView的ViewHolder，用于管理Live2D模型列表项的UI组件。
 * 它负责存储模型列表项中的各种视图组件，包括：
 * - 模型头像图片
 * - 模型名称、描述和标签文本
 * - 选择单选按钮
 * - 打开和删除按钮
 */
class ModelViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    // 模型头像图片视图
    val avatarImage: ShapeableImageView = view.findViewById(R.id.ivRowModelIcon)

    // 模型名称文本视图
    val nameText: TextView = view.findViewById(R.id.tvRowModelTitle)

    // 模型描述文本视图
    val detailText: TextView = view.findViewById(R.id.tvRowModelSubtitle)

    // 模型标签文本视图
    val badgeText: MaterialTextView = view.findViewById(R.id.tvRowModelTag)

    // 打开按钮
    val previewButton: Button = view.findViewById(R.id.btnRowModelOpen)

    // 删除按钮
    val removeButton: ImageButton = view.findViewById(R.id.ibtnRowModelRemove)

    // 模型选择单选按钮
    val selectedRadio: RadioButton = view.findViewById(R.id.rbtnRowModelRadio)
}
