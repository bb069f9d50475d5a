package live2d

import cc.axyz.obrolio.security.DeviceConfig
import cc.obrolio.ObroLioApplication
import java.io.File

/**
 * Holds the Live2D models found under filesDir/live2d and the one shown now.
 */
class EmojiRecorder private constructor() {
    /** Model directories that hold a <name>/<name>.model3.json. */
    var modelDirs: List<String> = emptyList()
    var currentModelName: String? = null
    private var model: EmojiModel? = null

    init {
        reload()
    }

    private fun root(): File? = ObroLioApplication.instance.get()?.filesDir?.let { File(it, "live2d") }

    /**
     * Lists the model directories again and loads the chosen model ([nextModelName], else the
     * one in the settings).
     */
    fun reload() {
        val root = root()
        modelDirs = root?.listFiles()
            ?.filter { File(it, "${it.name}.model3.json").exists() }
            ?.map { it.name }?.sorted() ?: emptyList()
        val name = nextModelName ?: DeviceConfig.live2DModel
        model = if (root != null && name in modelDirs) EmojiModel(File(root, name), name) else null
        currentModelName = model?.name
    }

    /** The model at [index]; only one model is shown, so any index gives it. */
    fun getModel(index: Int): EmojiModel =
        model ?: EmojiModel(File(root() ?: File("live2d"), ""), "").also { model = it }

    fun onTap(x: Float, y: Float) {
        model?.onTap(x, y)
    }

    companion object {
        @JvmField
        var instance: EmojiRecorder? = null

        /** Set when another model is chosen; loaded on the next reload. */
        @JvmField
        var nextModelName: String? = null

        @JvmStatic
        fun getInstance(): EmojiRecorder = instance ?: EmojiRecorder().also { instance = it }

        @JvmStatic
        fun releaseInstance() {
            instance = null
        }
    }
}
