/*
 * Draws eye shapes on a translucent SurfaceView placed above its window, by queuing draw commands
 * and replaying them onto a locked surface canvas. Callers add rounded rectangles, triangles or
 * clear commands to the shared command queue, then call render(), which locks the canvas, drains
 * the queue through drawQueued in arrival order and posts the frame. Eye size, spacing, colour and
 * corner radius come from styled attributes at construction. surfaceChanged passes the surface
 * size on to the animator.
 */
package cc.axyz.obrolio.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import cc.obrolio.ResourceIds
import java.util.concurrent.LinkedBlockingQueue
import kotlin.jvm.JvmOverloads

class EmojiView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    /**
     * Shared between whoever queues commands and render(); a concurrent blocking queue, drained
     * completely on each render so every command is drawn once.
     */
    internal val commands = LinkedBlockingQueue<DrawAction>()
    val animator = EmojiAnimator(this)
    /**
     * Reused for every triangle and reset before each one.
     */
    private val path = Path()

    /**
     * CLEAR mode erases the pixels under the shape to fully transparent; drawQueued uses it for
     * triangles whose colour is transparent.
     */
    private val clearPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    /**
     * Read again for every rounded rectangle drawn, so a change shows from the next render onward.
     */
    var eyeColor: Int = Color.BLACK
        set(value) {
            field = value
            invalidate()
        }

    var eyeWidth: Float = 80f
        set(value) {
            field = value
            width
            width
            invalidate()
        }

    var eyeHeight: Float = 80f
        set(value) {
            field = value
            width
            width
            invalidate()
        }

    var eyeSpacing: Float = 40f
        set(value) {
            field = value
            width
            width
            invalidate()
        }

    // SurfaceView has hidden accessors of the same JVM names.
    @get:JvmName("getEyeCornerRadius")
    @set:JvmName("setEyeCornerRadius")
    var cornerRadius: Float = 20f
        set(value) {
            field = value
            invalidate()
        }

    init {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.TRANSPARENT
        }
    }

    /**
     * Initialised before the second init block runs, so it starts with the default black;
     * drawQueued sets its colour again before each shape.
     */
    private val eyePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = eyeColor
    }

    private fun getEyeCenterY(): Float = height / 2f

    /**
     * The callback registration links the surface lifecycle to this view, TRANSLUCENT lets
     * transparent pixels show what lies beneath, and z-order on top places the surface above the
     * window.
     */
    init {
        holder.addCallback(this)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        setZOrderOnTop(true)

        // Values are read by index from ResourceIds.layoutAttrs, with defaults equal to the field
        // defaults; each assignment goes through its setter, and recycle in finally releases the
        // typed array even if a read throws.
        context.theme.obtainStyledAttributes(
            attrs, ResourceIds.layoutAttrs, defStyleAttr, 0
        ).run {
            try {
                eyeColor = getColor(1, Color.BLACK)
                eyeWidth = getDimension(4, 80f)
                eyeHeight = getDimension(2, 80f)
                eyeSpacing = getDimension(3, 40f)
                cornerRadius = getDimension(0, 20f)
            } finally {
                recycle()
            }
        }
    }

    /**
     * Skips the frame while the surface is missing or invalid, and unlocks only a canvas that was
     * actually locked, so the frame is posted exactly once per successful lock.
     */
    fun render() {
        val surface = holder.surface
        if (surface != null && surface.isValid) {
            var c: Canvas? = holder.lockCanvas()
            try {
                if (c != null) {
                    this.drawQueued(c)
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c)
                }
            }
        }
    }

    /**
     * Parameter layout is x, y, width, height, radius, colour; drawQueued fills with eyeColor
     * rather than the sixth slot.
     */
    fun queueRoundRect(x: Int, y: Int, width: Int, height: Int, radius: Int) {
        commands.offer(DrawAction(DrawType.fillRoundRect, intArrayOf(x, y, width, height, radius, Color.WHITE)))
    }

    /**
     * The seventh slot is 0, which equals Color.TRANSPARENT, so triangles queued here are drawn
     * with clearPaint and cut a transparent area out of shapes already drawn.
     */
    fun queueTriangle(x1: Int, y1: Int, x2: Int, y2: Int, x3: Int, y3: Int) {
        commands.offer(DrawAction(DrawType.fillTriangle, intArrayOf(x1, y1, x2, y2, x3, y3, 0)))
    }

    /**
     * Commands run in queue order, so a clear must be queued before the shapes of the new frame.
     * poll can return null if another thread emptied the queue after the isNotEmpty check;
     * continue then re-tests the loop. Unhandled types are dropped.
     */
    fun drawQueued(canvas: Canvas) {
        while (commands.isNotEmpty()) {
            val action = commands.poll() ?: continue
            when (action.type) {
                DrawType.clearScreen -> {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    continue
                }
                DrawType.fillRoundRect -> {
                    action.params?.let { params ->
                        val left = params[0].toFloat()
                        val top = params[1].toFloat()
                        // Width and height become right and bottom edges: x 10 with width 80 gives
                        // left 10, right 90.
                        val right = left + params[2]
                        val bottom = top + params[3]
                        val radius = params[4].toFloat()
                        val fillColor = params[5]
                        eyePaint.apply {
                            color = eyeColor
                            canvas.drawRoundRect(left, top, right, bottom, radius, radius, this)
                        }
                    }
                }
                DrawType.fillTriangle -> {
                    action.params?.let { params ->
                        val x1 = params[0].toFloat()
                        val y1 = params[1].toFloat()
                        val x2 = params[2].toFloat()
                        val y2 = params[3].toFloat()
                        val x3 = params[4].toFloat()
                        val y3 = params[5].toFloat()
                        val fillColor = params[6]
                        eyePaint.color = fillColor
                        path.reset()
                        path.moveTo(x1, y1)
                        path.lineTo(x2, y2)
                        path.lineTo(x3, y3)
                        path.close()

                        // Drawing with a fully transparent normal paint would leave the canvas
                        // unchanged, so the CLEAR paint is used to actually erase the triangle
                        // area.
                        if (eyePaint.color == Color.TRANSPARENT) {
                            canvas.drawPath(path, clearPaint)
                        } else {
                            canvas.drawPath(path, eyePaint)
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Drawing only happens when render() is called, and it checks surface validity itself.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        // no op
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width
        width
    }

    /**
     * resetLayout is called after each dimension is assigned.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        animator.screenWidth = width
        animator.resetLayout()
        animator.screenHeight = height
        animator.resetLayout()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // no op
    }
}
