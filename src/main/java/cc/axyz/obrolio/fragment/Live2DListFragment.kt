/*
 * Shows the Live2D models stored under filesDir/live2d in a RecyclerView through
 * Live2DModelAdapter. On stop, it writes the chosen model directory back to DeviceConfig.
 * onViewCreated scans the installed directories, loads each model's metadata, and hands the same
 * models list to the adapter. It then starts Live2DListLoader. The companion re-exposes the
 * private markInstalling and markInstalled helpers so other classes can change an item's state,
 * and it also holds helpers for copying folders and parsing JSON. The models list, currentDir and
 * the two flags read from the arguments all feed the selection that onStop saves.
 */
package cc.axyz.obrolio.fragment

import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import cc.obrolio.R
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.adapter.model.Live2DModel
import cc.axyz.obrolio.security.DeviceConfig
import databinding.FragmentLive2dListBinding
import dialog.DialogProgressBinding
import live2d.GestureRecorder
import app.plugins.Live2DModelAdapter
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Live2DListFragment : Fragment() {

    /**
     * This is set in onCreateView and cleared in onDestroyView, so any binding!! used outside that
     * window throws.
     */
    var binding: FragmentLive2dListBinding? = null
    lateinit var adapter: Live2DModelAdapter
    /**
     * The adapter holds this same list instance. Any change to an item must be followed by a
     * notify call on the adapter for the row to redraw.
     */
    val models = ArrayList<Live2DModel>()
    /**
     * This is filled only by the disk scan in onViewCreated and is emptied at the start of each
     * scan.
     */
    val installedDirs = mutableSetOf<String>()

    /**
     * Set from the "live2d_show_set" argument. It is written to DeviceConfig in onStop only when
     * it is true and a model directory was chosen.
     */
    var showLive2dSettings = false

    var progressBinding: DialogProgressBinding? = null

    /**
     * A GL view placed inside l2dContainer. releaseGlView pauses it, removes it, and resets this
     * field to null.
     */
    var live2dLauncher: GLSurfaceView? = null

    var backgroundLive2d = false

    /**
     * Starts as DeviceConfig.live2dModel. onStop prefers the installed model whose dir equals this
     * value.
     */
    var currentDir: String = ""

    private var progressDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentLive2dListBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onStart() {
        val mainActivity = activity as? SettingsActivity
        mainActivity?.setBackgroundVoice(R.menu.voice_background_library)
        super.onStart()
    }

    override fun onStop() {
        // The GL view and the gesture recorder are released first, while the binding is still
        // valid, and only then is the selection saved.
        releaseGlView()

        // 优先保留当前选中的已安装模型，否则取第一个已安装的模型
        val selected = models.firstOrNull { it.isInstalled && it.dir == currentDir }
            ?: models.firstOrNull { it.isInstalled }
        val dir = selected?.dir ?: ""
        DeviceConfig.setLive2DModel(requireContext(), dir)
        // Both flags are written only when true and only when a model was chosen. A false value is
        // never written, so a true value stored earlier stays as it is.
        if (dir.isNotEmpty()) {
            if (showLive2dSettings) {
                DeviceConfig.setLive2DEnabled(requireContext(), showLive2dSettings)
            }
            if (backgroundLive2d) {
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putBoolean("app_background_live2d", backgroundLive2d).apply()
                DeviceConfig.backgroundLive2d.set(backgroundLive2d)
            }
        }

        val settingsActivity = activity as? SettingsActivity
        settingsActivity?.setBackgroundVoice(-1)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        currentDir = DeviceConfig.live2dModel

        activity?.title = "Live2D模型列表"

        val context = context
        if (context != null) {
            val live2dDir = File(context.filesDir, "live2d")

            models.clear()
            installedDirs.clear()
            if (live2dDir.exists()) {
                live2dDir.listFiles()?.let { files ->
                    files.filter { dir ->
                        dir.isDirectory && File(dir, "${dir.name}.model3.json").exists()
                    }.forEach { dir ->
                        val dirName = dir.name
                        // The metadata file sits beside the folder (live2d/foo.json), not inside
                        // it. If it is missing, loadModel returns a bare Live2DModel(dirName) that
                        // is not marked installed.
                        val jsonFile = File(requireContext().filesDir, "live2d/$dirName.json")
                        val model: Live2DModel = loadModel(jsonFile)
                        models.add(model)
                        installedDirs.add(model.dir)
                    }
                }
            }

            // The adapter is lateinit and is assigned only here, so it stays unassigned when no
            // context is available.
            adapter = Live2DModelAdapter(context, models, ModelClickListener(this), ModelSelectListener(this, context),
                DetailsCallback(this), UninstallCallback(this))

            binding!!.recyclerView.adapter = adapter
        }
        // This runs on lifecycleScope, so it is tied to the fragment's lifecycle rather than to
        // the view's.
        lifecycleScope.launch {
            Live2DListLoader.load(this@Live2DListFragment)
        }

        // These flags are only read later, in onStop, so reading them after the scan has no effect
        // on the list.
        arguments?.let { args ->
            showLive2dSettings = args.getBoolean("live2d_show_set", false)
            backgroundLive2d = args.getBoolean("app_background_live2d", false)
        }
    }

    /**
     * A breadth-first walk that uses a queue instead of recursion. It collects every file at any
     * depth whose name ends in ".model3.json". A directory that cannot be listed (listFiles
     * returns null) is skipped. If root itself is a matching file, the result is just that file.
     */
    fun findModelFiles(root: File): ArrayList<File> {
        val fileList = ArrayList<File>()

        val fileQueue = LinkedList<File>()
        fileQueue.add(root)
        while (fileQueue.isNotEmpty()) {
            val currentFile = fileQueue.poll() ?: continue
            if (currentFile.isDirectory) {
                currentFile.listFiles()?.let { fileQueue.addAll(it) }
            } else if (currentFile.isFile && currentFile.name.endsWith(".model3.json")) {
                fileList.add(currentFile)
            }
        }

        return fileList
    }

    private suspend fun runOnMain(action: String, progress: Int) = withContext<Unit>(Dispatchers.Main) {
        when (action) {
            "showProgressDialog" -> {
                progressDialog?.dismiss()
                progressDialog = AlertDialog.Builder(requireContext()).apply {
                    setView(R.layout.dialog_progress)
                    setCancelable(false)
                }.show()
            }
            "setProgress" -> {
                progressDialog?.findViewById<ProgressBar>(R.id.progressBar)?.progress = progress
            }
            "dismissProgressDialog" -> {
                progressDialog?.dismiss()
            }
        }
    }



    /**
     * Does nothing when no GL view exists. Setting the field to null afterwards makes a second
     * call a no-op.
     */
    private fun releaseGlView() {
        live2dLauncher?.let {
            it.onPause()
            GestureRecorder.getInstance().stop()
            GestureRecorder.getInstance().releaseInstance()
            binding!!.l2dContainer.removeView(it)
            live2dLauncher = null
        }
    }

    /**
     * Matches on dir rather than on object identity, so a fresh copy of a model finds its row.
     * Returns the first match, or -1 if there is none.
     */
    fun indexOfModel(target: Live2DModel): Int {
        for (i in models.indices) {
            if (models[i].dir == target.dir) {
                return i
            }
        }
        return -1
    }

    /**
     * pos must be a valid index into models. The new button text only shows after
     * notifyItemChanged.
     */
    private fun markInstalling(pos: Int, progress: String) {
        models[pos].isInstalling = true
        models[pos].buttonText = progress
        adapter.notifyItemChanged(pos)
    }

    /**
     * Always clears the installing state. The installed flag is set to whatever the caller passes
     * in.
     */
    private fun markInstalled(pos: Int, installed: Boolean) {
        models[pos].isInstalling = false
        models[pos].isInstalled = installed
        adapter.notifyItemChanged(pos)
    }

    companion object {
        /**
         * These wrappers let other classes reach the private members through the companion.
         */
        fun markInstalling(fragment: Live2DListFragment, pos: Int, progress: String) = fragment.markInstalling(pos, progress)
        fun markInstalled(fragment: Live2DListFragment, pos: Int, installed: Boolean) = fragment.markInstalled(pos, installed)
        fun findModelFiles(fragment: Live2DListFragment, root: File) = fragment.findModelFiles(root)

        /**
         * Copies recursively and overwrites existing files. Missing target folders are created. If
         * the source is missing or is not a directory, require throws IllegalArgumentException.
         * From API 26 the copy uses java.nio Files.copy; below that it uses Kotlin copyTo.
         */
        fun copyDirectory(sourceDir: File, targetDir: File) {
            require(sourceDir.exists() && sourceDir.isDirectory) { "源目录不存在或不是目录: ${sourceDir.path}" }
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            sourceDir.listFiles()?.forEach { file ->
                val targetFile = File(targetDir, file.name)
                if (file.isDirectory) {
                    copyDirectory(file, targetFile)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Files.copy(file.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    } else {
                        file.copyTo(targetFile, overwrite = true)
                    }
                    println("已拷贝: ${file.path} -> ${targetFile.path}")
                }
            }
        }

        fun loadModel(jsonFile: File): Live2DModel {
            // The dir is the file name with ".json" removed, so "foo.json" gives "foo". Every
            // occurrence is removed, so "a.json.json" gives "a".
            val dir = jsonFile.name.replace(".json", "")
            if (jsonFile.exists()) {
                // Malformed JSON throws JSONException, which propagates to the caller.
                val json = JSONObject(jsonFile.readText())
                val loadModel = parseModel(json)
                // The file name overrides any "dir" or "title" value read by parseModel, so an
                // installed model's dir always matches its folder.
                loadModel.dir = dir
                loadModel.isInstalled = true
                return loadModel
            }

            return Live2DModel(dir)
        }

        /**
         * Later keys override earlier ones. "title" fills name, summary, description and dir.
         * "description" then replaces description and summary. "summary" and "dir" then replace
         * only their own fields. For example, {"title":"A","description":"B"} gives name A,
         * summary B, description B and dir A.
         */
        fun parseModel(json: JSONObject): Live2DModel {
            val model = Live2DModel(json.optString("name", ""))
            if (json.has("title")) {
                model.name = json.optString("title")
                model.summary = model.name
                model.description = model.name
                model.dir = model.name
            }
            if (json.has("description")) {
                model.description = json.optString("description")
                model.summary = model.description
            }
            if (json.has("summary")) {
                model.summary = json.optString("summary")
            }
            if (json.has("dir")) {
                model.dir = json.optString("dir")
            }
            if (json.has("url")) {
                model.url = json.optString("url")
            }
            if (json.has("icon")) {
                model.icon = json.optString("icon")
            }
            if (json.has("author")) {
                model.author = json.optString("author")
            }
            if (json.has("version")) {
                model.version = json.optString("version")
            }
            return model
        }
    }
}
