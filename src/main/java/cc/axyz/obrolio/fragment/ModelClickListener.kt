/*
 * Installs a Live2D model when its list row is tapped. If nothing exists yet at
 * filesDir/live2d/<dir>, it works on the fragment's lifecycle scope. It downloads the zip into
 * filesDir, unzips it into cacheDir, finds a model file, and copies that file's enclosing folder
 * into filesDir/live2d. Each stage writes status text to the model's row through
 * Live2DListFragment. Download, unzip and lookup failures mark the row not installed and delete
 * the zip and the extracted files.
 */
package cc.axyz.obrolio.fragment

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import cc.axyz.obrolio.adapter.model.Live2DModel
import cc.axyz.obrolio.utils.DownloadItem
import cc.axyz.obrolio.utils.FileDownloader
import cc.axyz.obrolio.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class ModelClickListener(
    private val fragment: Live2DListFragment
) : (Live2DModel) -> Unit {

    override fun invoke(model: Live2DModel) {
        val targetDir = File(fragment.requireContext().filesDir, "live2d/${model.dir}")
        // The directory's presence alone counts as installed, and no download starts then.
        if (targetDir.exists()) {
            Toast.makeText(fragment.requireContext(), "该模型已安装", Toast.LENGTH_SHORT).show()
            return
        }
        fragment.lifecycleScope.launch {
            // The row index is looked up once and reused for every later status update.
            val index = fragment.indexOfModel(model)
            Live2DListFragment.markInstalling(fragment, index, "安装中...")
            val targetZip = File(fragment.requireContext().filesDir, "${model.dir}.zip")
            val extractRoot = File(fragment.requireContext().cacheDir, "live2d/${model.dir}")
            val item = DownloadItem(
                url = model.url,
                fileName = targetZip.name,
                description = model.name,
                type = listOf("live2d"))
            // The downloader's own UI is turned off, so progress appears only as row text.
            val successList = withContext(Dispatchers.IO) {
                val downloader = FileDownloader(fragment.requireContext())
                downloader.uiEnabled = false
                // For example, 512 of 2048 bytes gives 25%, and a total of 0 yields 0% rather than
                // a division by zero.
                downloader.progressListener = { _, current, total ->
                    val percent = if (total > 0) (current.toFloat() / total * 100).toInt() else 0
                    Live2DListFragment.markInstalling(fragment, index, "已下载: $percent%")
                }
                downloader.downloadAll(listOf(item))
            }
            if (successList.isEmpty()) {
                return@launch
            }
            // first is the success flag of the one item requested.
            val downloaded = successList[0].first
            if (!downloaded) {
                Live2DListFragment.markInstalled(fragment, index, false)
                Toast.makeText(fragment.requireContext(), "下载失败，请检查网络后重试", Toast.LENGTH_SHORT).show()
                extractRoot.deleteRecursively()
                targetZip.delete()
                return@launch
            }
            try {
                Live2DListFragment.markInstalling(fragment, index, "解压中...")
                withContext(Dispatchers.IO) {
                    FileUtils.unzip(targetZip.inputStream(), extractRoot)
                }
            } catch (e: Exception) {
                Toast.makeText(fragment.requireContext(), "解压失败：${model.name}", Toast.LENGTH_SHORT).show()
                extractRoot.deleteRecursively()
                targetZip.delete()
                Live2DListFragment.markInstalled(fragment, index, false)
                return@launch
            }
            val modelFiles = Live2DListFragment.findModelFiles(fragment, extractRoot)
            if (modelFiles.isEmpty()) {
                Toast.makeText(fragment.requireContext(), "未找到模型文件：${model.name}", Toast.LENGTH_SHORT).show()
                extractRoot.deleteRecursively()
                targetZip.delete()
                Live2DListFragment.markInstalled(fragment, index, false)
                return@launch
            }
            // When several model files are found, only the first is used.
            val model3File = modelFiles.first()
            Live2DListFragment.markInstalling(fragment, index, "复制中...")
            withContext(Dispatchers.IO) {
                // The folder copied is the model file's grandparent: for
                // .../x/pkg/model/a.model3.json, pkg is passed with filesDir/live2d to
                // copyDirectory.
                val modelDir = model3File.parentFile!!
                val finalDirName = modelDir.parentFile!!
                Live2DListFragment.copyDirectory(finalDirName, 
                    File(fragment.requireContext().filesDir, "live2d")
                )
            }
            Live2DListFragment.markInstalled(fragment, index, true)
            val adapter = fragment.adapter
            // A selected position of -1 means none, so the new model is selected only in that
            // case.
            if (adapter.selectedPosition == -1) {
                adapter.selectPosition(index)
            }
            Toast.makeText(fragment.requireContext(), "已安装：${model.name}", Toast.LENGTH_SHORT).show()
            // On success the temporary zip and the cache folder are also removed.
            extractRoot.deleteRecursively()
            targetZip.delete()
        }
    }
}
