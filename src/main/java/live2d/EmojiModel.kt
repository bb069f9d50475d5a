package live2d

import com.live2d.sdk.cubism.framework.motion.IBeganMotionCallback
import com.live2d.sdk.cubism.framework.motion.IFinishedMotionCallback
import org.json.JSONObject
import java.io.File

/**
 * One Live2D model: the motion groups and expressions named in its model3.json, the motion that
 * runs now, and the parameters plugins set.
 */
class EmojiModel(val dir: File, val name: String) {
    /** Motion group name to the indexes of its motions. */
    val allMotions = LinkedHashMap<String, IntArray>()

    /** Expression name to its exp3.json file. */
    val expressions = LinkedHashMap<String, File>()

    val parameterLock = Any()
    val customParams = HashMap<String, ParamValue>()

    var currentGroup: String? = null
    var currentNo = -1
    var currentPriority = Priority.NONE.priority
    var currentExpression: String? = null

    init {
        val settings = File(dir, "$name.model3.json")
        if (settings.exists()) {
            val refs = JSONObject(settings.readText()).optJSONObject("FileReferences")
            refs?.optJSONObject("Motions")?.let { motions ->
                for (group in motions.keys()) {
                    allMotions[group] = IntArray(motions.getJSONArray(group).length()) { it }
                }
            }
            refs?.optJSONArray("Expressions")?.let { list ->
                for (i in 0 until list.length()) {
                    val e = list.getJSONObject(i)
                    expressions[e.getString("Name")] = File(dir, e.getString("File"))
                }
            }
        }
    }

    /**
     * Starts motion [no] of [group]. Returns the motion's handle, or -1 when it does not exist or a
     * motion of higher priority is running.
     */
    fun startMotion(
        group: String,
        no: Int,
        priority: Int,
        onFinished: IFinishedMotionCallback?,
        onBegan: IBeganMotionCallback?
    ): Int {
        val motions = allMotions[group] ?: return -1
        if (no !in motions.indices || priority < currentPriority) return -1
        currentGroup = group
        currentNo = no
        currentPriority = priority
        return group.hashCode() * 31 + no
    }

    fun playMotion(
        group: String,
        no: Int,
        priority: Int,
        onFinished: IFinishedMotionCallback?,
        onBegan: IBeganMotionCallback?
    ): Int = startMotion(group, no, priority, onFinished, onBegan)

    /** Ends the running motion, so one of any priority may start. */
    fun finishMotion() {
        currentGroup = null
        currentNo = -1
        currentPriority = Priority.NONE.priority
    }

    /** Sets the expression by name. Returns 0, or -1 when the model has no such expression. */
    fun playExpression(expressionID: String): Int {
        if (!expressions.containsKey(expressionID)) return -1
        currentExpression = expressionID
        return 0
    }

    /**
     * Shows an emotion: the expression of that name if the model has one, else a random motion
     * of the group of that name.
     */
    fun showEmoji(emoji: String) {
        if (playExpression(emoji) == 0) return
        val motions = allMotions.entries.firstOrNull { it.key.equals(emoji, true) } ?: return
        if (motions.value.isNotEmpty()) {
            startMotion(motions.key, motions.value.random(), Priority.NORMAL.priority, null, null)
        }
    }

    /** A tap on the model plays a random motion of its tap group, if it has one. */
    fun onTap(x: Float, y: Float) {
        val group = allMotions.keys.firstOrNull { it.startsWith("Tap", true) } ?: return
        val motions = allMotions[group]!!
        if (motions.isNotEmpty()) startMotion(group, motions.random(), Priority.NORMAL.priority, null, null)
    }
}
