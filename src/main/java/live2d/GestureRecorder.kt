package live2d

import android.app.Activity
import android.content.Context
import android.opengl.GLES20
import kotlin.math.abs

/**
 * Runs the Live2D scene: owns the context it draws for, reloads the model when asked, and turns
 * touches on the view into taps on the model.
 */
class GestureRecorder private constructor() {
    var context: Context? = null
        private set
    val updater = Updater()
    var width = 0
    var height = 0
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f

    /** Set [dirty] and the next frame reloads the model. */
    class Updater {
        @Volatile
        var dirty = false
    }

    fun start(context: Context?) {
        this.context = context
        EmojiRecorder.getInstance()
        updater.dirty = true
    }

    fun stop() {
        context = null
    }

    fun attach(activity: Activity) = start(activity)

    fun detach() = stop()

    fun onSurfaceCreated() {
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    fun onSurfaceChanged(width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        this.width = width
        this.height = height
    }

    fun run() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        if (updater.dirty) {
            updater.dirty = false
            EmojiRecorder.getInstance().reload()
        }
    }

    fun onTouchDown(x: Float, y: Float) {
        downX = x
        downY = y
        lastX = x
        lastY = y
    }

    fun onTouchMove(x: Float, y: Float) {
        lastX = x
        lastY = y
    }

    /** A touch that ends near where it began is a tap. */
    fun onTouchUp(x: Float, y: Float) {
        lastX = x
        lastY = y
        if (abs(x - downX) < TAP_SLOP && abs(y - downY) < TAP_SLOP) {
            EmojiRecorder.instance?.onTap(x, y)
        }
    }

    fun releaseInstance() {
        stop()
        EmojiRecorder.releaseInstance()
        instance = null
    }

    companion object {
        private const val TAP_SLOP = 20f

        @JvmField
        var instance: GestureRecorder? = null

        /** The same field; cleared when the view goes. */
        var pending: GestureRecorder?
            get() = instance
            set(value) {
                instance = value
            }

        @JvmStatic
        fun getInstance(): GestureRecorder = instance ?: GestureRecorder().also { instance = it }

        fun instance(): GestureRecorder = getInstance()
    }
}
