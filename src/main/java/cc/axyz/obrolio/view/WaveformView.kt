/*
 * Shows audio loudness as a row of rounded vertical bars mirrored around the view's horizontal
 * centre line. setPcm splits 16-bit little-endian PCM into equal groups, one per bar, and sets
 * each bar's target half-height from the group's RMS. onDraw eases the shown heights toward those
 * targets and requests frames until they match. onSizeChanged computes bar positions and centerY,
 * which setPcm uses as full scale, so heights are zero until layout has run.
 */
package cc.axyz.obrolio.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import cc.obrolio.ResourceIds
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.JvmOverloads
import kotlin.math.abs
import kotlin.math.sqrt

class WaveformView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var barCount = 5
    private var barColor = 0xFF0000FF.toInt()
    private var barWidth = 20f
    private var barSpacing = 15f
    /**
     * Each frame covers 30% of the remaining distance: easing from 0 toward 100 gives 30, 51, then
     * 65.7.
     */
    private val smoothing = 0.3f
    /**
     * Applied only to targets computed by later setPcm calls; setting it does not rescale targets
     * already stored.
     */
    private var scaleFactor = 1f

    private var barX = FloatArray(0)
    /**
     * Half the view height, set in onSizeChanged; setPcm uses it as the half-height of a
     * full-scale bar.
     */
    private var centerY = 0f
    private val barRect = RectF()
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = barColor
        style = Paint.Style.FILL
    }

    private val targetHeights: FloatArray
    private val currentHeights: FloatArray
    /**
     * Largest target half-height from the last setPcm, as a fraction of centerY in the range 0 to
     * 1.
     */
    private var maxPercent = 0f

    val getCurMaxPercent: Float
        get() = maxPercent

    init {
        context.obtainStyledAttributes(attrs, ResourceIds.styleAttrs).run {
            barCount = getInt(1, 5)
            barColor = getColor(0, 0xFF0000FF.toInt())
            barWidth = getDimension(3, 20f)
            barSpacing = getDimension(2, 15f)
            recycle()
        }
        barPaint.color = barColor
        targetHeights = FloatArray(barCount)
        currentHeights = FloatArray(barCount)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 平滑过渡
        val lengthOfTargetHeights = targetHeights.size
        for (i in 0 until lengthOfTargetHeights) {
            // Snapping within 0.1 px is what ends the animation; the easing alone would approach
            // the target without ever equalling it, and frames would keep being posted.
            currentHeights[i] += (targetHeights[i] - currentHeights[i]) * smoothing
            currentHeights[i] =
                if (abs(currentHeights[i] - targetHeights[i]) < .1f) targetHeights[i] else currentHeights[i]
        }

        val centerY = height / 2f
        val radius = barWidth / 2

        // barX stays empty until onSizeChanged runs, so nothing is drawn before layout;
        // zero-height bars are skipped.
        for ((index, x) in barX.withIndex()) {
            val halfHeight = currentHeights[index]
            if (halfHeight <= 0) continue
            barRect.set(x, centerY - halfHeight, x + barWidth, centerY + halfHeight)
            canvas.drawRoundRect(barRect, radius, radius, barPaint)
        }

        // Keeps requesting frames until every bar has snapped to its target.
        if (!currentHeights.contentEquals(targetHeights)) {
            postInvalidateOnAnimation()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerY = h / 2f
        // With 5 bars 20 wide and spacing 15 the row is 160 wide; in a 400 px view it starts at
        // 120, giving bars at 120, 155, 190, 225 and 260.
        val totalBarWidth = barCount * barWidth + (barCount - 1) * barSpacing
        val startX = (width - totalBarWidth) / 2f
        barX = FloatArray(barCount) { i -> startX + i * (barWidth + barSpacing) }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consumes down, move and up; performClick on down keeps click handling and accessibility
        // reporting working.
        return when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                performClick()
                true
            }

            MotionEvent.ACTION_MOVE -> true
            MotionEvent.ACTION_UP -> true
            else -> false
        }
    }

    /**
     * 设置波形颜色。
     * @param color 波形颜色。
     */
    fun setBarColor(color: Int) {
        barColor = color
        barPaint.color = barColor
        invalidate()
    }

    /**
     * 设置波形缩放因子。
     * @param factor 波形缩放因子。
     */
    fun setScaleFactor(factor: Float) {
        scaleFactor = factor
        invalidate()
    }

    /**
     * 设置采样数据，计算每个波形条的高度。
     * @param data 采样数据。
     */
    fun setPcm(data: ByteArray) {
        // Bytes are read as signed little-endian 16-bit samples, and an odd trailing byte is
        // dropped. samplesPerBar uses integer division, so leftover samples are ignored, and fewer
        // samples than bars gives every bar zero height.
        maxPercent = 0f
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val shots = byteBuffer.asShortBuffer()
        val sampleArray = ShortArray(shots.remaining())
        shots.get(sampleArray)
        val sampleCount = sampleArray.size
        val samplesPerBar = sampleCount / barCount
        for (i in 0 until barCount) {
            val start = i * samplesPerBar
            val end = minOf((i + 1) * samplesPerBar, sampleCount)
            var rms = 0.0
            for (j in start until end) {
                rms += sampleArray[j] * sampleArray[j].toDouble()
            }
            // Samples all at 16384 give an RMS of 16384, normalised to about 0.5, so with centerY
            // 100 the half-height is about 50.
            rms = if (end > start) sqrt(rms / (end - start)) else 0.0
            val normalized = (rms / Short.MAX_VALUE).coerceIn(0.0, 1.0)
            targetHeights[i] = (normalized * centerY).toFloat()
            // Scaling can push a bar past the centre-line distance, so it is clamped to centerY to
            // stay inside the view.
            targetHeights[i] *= scaleFactor
            // 确保值不超过 centerY
            if (targetHeights[i] > centerY) {
                targetHeights[i] = centerY
            }
            // Before layout centerY is 0, the ratio is NaN and this comparison is false, so
            // maxPercent stays 0.
            if (maxPercent < targetHeights[i] / centerY) {
                maxPercent = targetHeights[i] / centerY
            }
        }
        invalidate()
    }
}
