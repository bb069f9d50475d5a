/*
 * Uninstalls a Live2D model. It deletes the model's directory and the sibling files named after
 * it, moves the selection to row 0 if this row was selected, then marks the row not installed or
 * removes it.
 */
package cc.axyz.obrolio.fragment

import android.widget.Toast
import cc.axyz.obrolio.adapter.model.Live2DModel
import java.io.File

class UninstallCallback(private val fragment: Live2DListFragment) : (Live2DModel) -> Unit {
    override fun invoke(model: Live2DModel) {
        // The position is taken before any removal because notifyItemRemoved needs the row's old
        // position.
        val position = fragment.indexOfModel(model)

        // 删除对应目录
        val targetDir = File(fragment.requireContext().filesDir, "live2d/${model.dir}")
        if (targetDir.exists()) {
            targetDir.deleteRecursively()
            Toast.makeText(fragment.requireContext(), "已删除：${model.name}", Toast.LENGTH_SHORT)
                .show()
        }

        // 删除以"目录名."开头的同级文件（如存在）
        val zipFiles =
            File(fragment.requireContext().filesDir, "live2d").listFiles { file -> file.isFile && file.name.startsWith("${model.dir}.") }
        // listFiles returns null if the live2d folder is missing or unreadable. The trailing dot
        // means directory a1 deletes a1.zip but not a12.zip.
        if (zipFiles != null) {
            for (file in zipFiles) {
                file.delete()
            }
        }

        // 若是当前 selectedPosition 则取消它
        if (position == fragment.adapter.selectedPosition) {
            fragment.adapter.selectPosition(0) // fallback to 默认
        }

        // 刷新 UI
        if (model.url.isNotEmpty()) {
            model.isInstalled = false
            fragment.adapter.notifyItemChanged(position)
        } else {
            fragment.models.remove(model)
            fragment.installedDirs.remove(model.dir)
            fragment.adapter.notifyItemRemoved(position)
        }
    }
}
