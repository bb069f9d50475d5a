/*
 * Runs the import on the IO dispatcher, then updates the list after it returns. The extraction
 * area is wiped before and after the work. A missing model file or any exception becomes a null
 * result and a toast. A found model is marked installed in place if it is already listed, or
 * appended as a new row.
 */
package cc.axyz.obrolio.fragment

import android.net.Uri
import android.widget.Toast
import cc.axyz.obrolio.adapter.model.Live2DModel
import cc.axyz.obrolio.utils.FileUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs a Live2D model zip picked from the toolbar menu, like a downloaded one: unzip into
 * cacheDir/live2d, find the *.model3.json, copy its folder into filesDir/live2d.
 */
class LiveModelImportTask(
    private val fragment: Live2DListFragment,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val context = fragment.requireContext()
        val extractRoot = File(context.cacheDir, "live2d/import")
        val modelDir = withContext(Dispatchers.IO) {
            try {
                // Clearing first keeps files left by an earlier import from being found by
                // findModelFiles.
                extractRoot.deleteRecursively()
                context.contentResolver.openInputStream(uri)?.use { FileUtils.unzip(it, extractRoot) }
                val model3File = fragment.findModelFiles(extractRoot).firstOrNull() ?: return@withContext null
                val dir = model3File.parentFile!!
                // The copy starts one folder above the model's own folder. For
                // import/pack/Hiyori/Hiyori.model3.json, dir is Hiyori and the source is
                // import/pack.
                Live2DListFragment.copyDirectory(dir.parentFile!!, File(context.filesDir, "live2d"))
                dir
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                extractRoot.deleteRecursively()
            }
        }
        if (modelDir == null) {
            Toast.makeText(context, "未找到模型文件", Toast.LENGTH_SHORT).show()
            return
        }
        // A model already in the list is only marked installed.
        val model = Live2DModel(modelDir.name)
        val index = fragment.indexOfModel(model)
        if (index >= 0) {
            fragment.models[index].isInstalled = true
            fragment.adapter.notifyItemChanged(index)
        } else {
            fragment.models.add(model)
            fragment.installedDirs.add(model.dir)
            fragment.adapter.notifyItemInserted(fragment.models.size - 1)
        }
        Toast.makeText(context, "已安装：${model.name}", Toast.LENGTH_SHORT).show()
    }
}
