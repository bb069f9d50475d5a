/*
 * Animates a pair of rounded-rectangle eyes on an EmojiView by changing shared position and size
 * fields and redrawing them frame by frame. drawEyes turns the current fields into a clear command
 * plus two queued rounded rects. Each play routine steps the fields, queues shapes, renders and
 * suspends between frames, so it must run in a coroutine. playEmotion maps emotion names to these
 * routines. Some routines first reset to the centered layout, while playEyeTilt and playSpin start
 * from whatever the fields hold, so the order of calls changes where the eyes end up.
 */
package cc.axyz.obrolio.view

import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.roundToInt

class SecurityState(val display: EmojiView) {

    /**
     * Screen size is read only by resetEyes and resetLayout, which center the eyes within it.
     */
    var screenWidth = 128
    var screenHeight = 64
    /**
     * Eye X/Y are centers, since drawEyes subtracts half the width and height; these start values
     * differ from the reset layout (39/89, 32 on a 128x64 screen) until a reset runs.
     */
    var leftEyeX = 19
    var leftEyeY = 12
    var leftEyeHeight = 40
    var leftEyeWidth = 40
    var rightEyeX = 69
    var rightEyeY = 12
    var rightEyeHeight = 40
    var rightEyeWidth = 40

    /**
     * Uses coroutine delay, so a cancelled caller stops at the next pause with the eye fields left
     * mid-animation.
     */
    suspend fun pause(ms: Long) = delay(ms)

    /**
     * Queues a clear and both eyes with corner radius 10, e.g. left eye at x=39, width 40 gives a
     * left edge of 19; with refresh false the shapes wait for a later render.
     */
    fun drawEyes(refresh: Boolean) {
        display.commands.offer(DrawAction(DrawType.clearScreen, null))
        display.queueRoundRect(leftEyeX - leftEyeWidth / 2, leftEyeY - leftEyeHeight / 2, leftEyeWidth, leftEyeHeight, 10)
        display.queueRoundRect(rightEyeX - rightEyeWidth / 2, rightEyeY - rightEyeHeight / 2, rightEyeWidth, rightEyeHeight, 10)
        if (refresh) display.render()
    }

    suspend fun playAngry() {
        resetEyes(refresh = false)
        var height = 20
        // No clear is queued between frames, so the 10 triangle pairs are drawn over the eyes
        // queued by resetEyes; height goes 20, 18 ... 2, sliding each triangle down 2 px per
        // frame.
        repeat(10) {
            display.queueTriangle(
                5 + leftEyeX + leftEyeWidth / 2,
                5 - height + leftEyeY,
                leftEyeX - leftEyeWidth / 2 - 5,
                leftEyeY - 5 - height,
                5 + leftEyeX + leftEyeWidth / 2,
                -height + leftEyeY - leftEyeHeight
            )
            display.queueTriangle(
                rightEyeX - rightEyeWidth / 2 - 5,
                5 - height + rightEyeY,
                5 + rightEyeX + rightEyeWidth / 2,
                rightEyeY - 5 - height,
                rightEyeX - rightEyeWidth / 2 - 5,
                -height + rightEyeY - leftEyeHeight
            )
            height -= 2
            display.render()
            pause(20)
        }
        display.render()
        pause(100)
    }

    // Shrinks both eye heights in steps of [step], then grows them back
    suspend fun moveEyesAcross(step: Int) {
        drawEyes(true)
        // With step 6 the first loop draws i = 0, 6 ... 36, so heights go 40 to 4. The second loop
        // adds the same i values back onto the end height, so the heights always return to their
        // start values. Kotlin's step rejects a value of zero or less with an exception.
        val initialLeft = leftEyeHeight
        val initialRight = rightEyeHeight
        for (i in 0..36 step step) {
            leftEyeHeight = initialLeft - i
            rightEyeHeight = initialRight - i
            drawEyes(true)
            pause(5)
        }
        val endLeft = leftEyeHeight
        val endRight = rightEyeHeight
        for (i in 0..36 step step) {
            leftEyeHeight = endLeft + i
            rightEyeHeight = endRight + i
            drawEyes(true)
            pause(5)
        }
    }

    /**
     * With the default 128x64 screen the centers are 64±25 = 39 and 89 at y = 32, so the two 40-px
     * eyes span 19..59 and 69..109, leaving a 10-px gap.
     */
    fun resetEyes(refresh: Boolean) {
        leftEyeHeight = 40
        leftEyeWidth = 40
        rightEyeHeight = 40
        rightEyeWidth = 40
        leftEyeX = screenWidth / 2 - 25
        leftEyeY = screenHeight / 2
        rightEyeX = screenWidth / 2 + 25
        rightEyeY = screenHeight / 2
        drawEyes(refresh)
    }

    suspend fun playHappy() {
        resetEyes(refresh = false)
        var height = 20
        // At height 20 with the reset layout, the left triangle is (18,52), (60,57), (18,92); each
        // frame moves it up 2 px.
        repeat(10) {
            display.queueTriangle(leftEyeX - leftEyeWidth / 2 - 1, leftEyeY + height, leftEyeWidth / 2 + leftEyeX + 1, leftEyeY + 5 + height, leftEyeX - leftEyeWidth / 2 - 1, leftEyeY + leftEyeHeight + height)
            display.queueTriangle(rightEyeWidth / 2 + rightEyeX + 1, rightEyeY + height, rightEyeX - leftEyeWidth / 2 - 1, rightEyeY + 5 + height, rightEyeWidth / 2 + rightEyeX + 1, rightEyeY + rightEyeHeight + height)
            height -= 2
            display.render()
            pause(20)
        }
        display.render()
        pause(100)
    }

    suspend fun playSad() {
        resetEyes(refresh = false)
        var height = 20
        repeat(10) {
            display.queueTriangle(leftEyeX - leftEyeWidth / 2 - 5, leftEyeY - height + 5, leftEyeWidth / 2 + leftEyeX + 5, leftEyeY - 5 - height, leftEyeX - leftEyeWidth / 2 - 5, leftEyeY - leftEyeHeight - height)
            display.queueTriangle(rightEyeWidth / 2 + rightEyeX + 5, rightEyeY - height + 5, rightEyeX - leftEyeWidth / 2 - 5, rightEyeY - 5 - height, rightEyeWidth / 2 + rightEyeX + 5, rightEyeY - leftEyeHeight - height)
            height -= 2
            display.render()
            pause(20)
        }
        display.render()
        pause(100)
    }

    suspend fun playSurprised() {
        resetEyes(refresh = false)
        var w = leftEyeWidth
        var h = leftEyeHeight
        var r = 10
        // w and h step 40, 38 ... 12, so 15 frames render back to back with no pause; r falls from
        // 10 and stays at 1 from the ninth frame on.
        while (w > 10 && h > 10) {
            display.commands.offer(DrawAction(DrawType.clearScreen, null))
            display.queueRoundRect(leftEyeX - w / 2, leftEyeY - h / 2, w, h, r)
            display.queueRoundRect(rightEyeX - w / 2, rightEyeY - h / 2, w, h, r)
            display.render()
            w -= 2
            h -= 2
            r = max(r - 1, 1)
        }
        pause(100)
    }

    /**
     * Applies the same defaults as resetEyes but queues nothing, for callers that draw later.
     */
    fun resetLayout() {
        leftEyeHeight = 40
        leftEyeWidth = 40
        rightEyeHeight = 40
        rightEyeWidth = 40
        leftEyeX = screenWidth / 2 - 25
        leftEyeY = screenHeight / 2
        rightEyeX = screenWidth / 2 + 25
        rightEyeY = screenHeight / 2
    }

    suspend fun playEyeTilt(direction: Int) {
        val xStep = 2
        val yStep = 5
        val sizeStep = 1
        // Moving forward: over 6 frames each eye shifts 2*direction px per frame, 12 px in total.
        // Heights dip by 15 and then recover, while the eye on the direction's side grows by 1 px
        // per frame.
        repeat(3) {
            leftEyeX += xStep * direction
            rightEyeX += xStep * direction
            rightEyeHeight -= yStep
            leftEyeHeight -= yStep
            if (direction > 0) {
                rightEyeHeight += sizeStep
                rightEyeWidth += sizeStep
            } else {
                leftEyeHeight += sizeStep
                leftEyeWidth += sizeStep
            }
            drawEyes(true)
            pause(1)
        }
        repeat(3) {
            leftEyeX += xStep * direction
            rightEyeX += xStep * direction
            rightEyeHeight += yStep
            leftEyeHeight += yStep
            if (direction > 0) {
                rightEyeHeight += sizeStep
                rightEyeWidth += sizeStep
            } else {
                leftEyeHeight += sizeStep
                leftEyeWidth += sizeStep
            }
            drawEyes(true)
            pause(1)
        }
        pause(800)
        // These two loops move the eyes back by the same 12 px after the 800 ms hold; the
        // resetEyes call after them restores every default, so no size change carries over.
        repeat(3) {
            leftEyeX -= xStep * direction
            rightEyeX -= xStep * direction
            rightEyeHeight -= yStep
            leftEyeHeight -= yStep
            if (direction > 0) {
                rightEyeHeight -= sizeStep
                rightEyeWidth -= sizeStep
            } else {
                leftEyeHeight -= sizeStep
                leftEyeWidth -= sizeStep
            }
            drawEyes(true)
            pause(1)
        }
        repeat(3) {
            leftEyeX -= xStep * direction
            rightEyeX -= xStep * direction
            rightEyeHeight += yStep
            leftEyeHeight += yStep
            if (direction > 0) {
                rightEyeHeight += sizeStep
                rightEyeWidth += sizeStep
            } else {
                leftEyeHeight += sizeStep
                leftEyeWidth -= sizeStep
            }
            drawEyes(true)
            pause(1)
        }
        resetEyes(refresh = true)
    }

    /**
     * Names not listed do nothing. "sleepy" only flattens the heights to 2 and keeps the current
     * centers.
     */
    suspend fun playEmotion(emotion: String) {
        when (emotion) {
            "sleepy" -> { leftEyeHeight = 2; rightEyeHeight = 2; drawEyes(true) }
            "cool", "relaxed", "delicious", "funny", "kissy", "confident", "loving", "silly", "laughing" -> playHappy()
            "confused" -> playSurprised()
            "winking" -> playEyeTilt(1)
            "thinking" -> playEyeTilt(-1)
            "angry" -> playAngry()
            "surprised" -> playSurprised()
            "happy" -> {
                // Picks one of three sequences at random; each ends by redrawing the reset layout
                // after a one-second hold.
                when ((1..3).random()) {
                    1 -> { playHappy(); playEyeTilt(-1); pause(1000); resetEyes(refresh = true) }
                    2 -> { playHappy(); playEyeTilt(1); pause(1000); resetEyes(refresh = true) }
                    3 -> { playSurprised(); pause(1000); resetEyes(refresh = true) }
                }
            }
            "shocked" -> playSurprised()
            "sad" -> playSad()
            "crying", "embarrassed" -> playSad()
            "setup" -> playStartup()
        }
    }

    // Moves the eyes sideways while shifting them vertically and shrinking, then regrowing, their heights
    suspend fun playSpin(direction: Int, amplitude: Int) {
        val xStep = 1
        val sizeStep = 1
        val phase = 0.75f
        val baseY1 = leftEyeY
        val baseY2 = rightEyeY
        for (i in 1 until 9) {
            leftEyeX += xStep * direction
            rightEyeX += xStep * direction
            // The offset is measured from the loop's base, not added to the last frame: with
            // amplitude 4, i = 1 gives 3 px and i = 8 gives 24 px. The second loop starts again
            // from the new base, so the eyes end 12*amplitude px lower and 16*direction px across,
            // with their heights back where they started.
            val offset = (i * phase * amplitude)
            leftEyeY = (baseY1 + offset).roundToInt()
            rightEyeY = (baseY2 + offset).roundToInt()
            rightEyeHeight -= sizeStep
            leftEyeHeight -= sizeStep
            drawEyes(true)
            pause(1)
        }
        val baseY1b = leftEyeY
        val baseY2b = rightEyeY
        for (i in 1 until 9) {
            leftEyeX += xStep * direction
            rightEyeX += xStep * direction
            val offset = (i * phase * amplitude)
            leftEyeY = (baseY1b + offset).roundToInt()
            rightEyeY = (baseY2b + offset).roundToInt()
            rightEyeHeight += sizeStep
            leftEyeHeight += sizeStep
            drawEyes(true)
            pause(1)
        }
    }

    suspend fun playStartup() {
        // The eyes are drawn 2 px tall at their current centers, since no reset runs before this.
        display.commands.offer(DrawAction(DrawType.clearScreen, null))
        leftEyeHeight = 2
        rightEyeHeight = 2
        drawEyes(true)
        pause(500)
        leftEyeHeight = 2
        rightEyeHeight = 2
        drawEyes(true)
        var i = 0
        val target = 40
        // Heights grow 0, 2 ... 40 over 21 frames with no pause between them. The reset then
        // re-centers the eyes, and moveEyesAcross(6) plays the shrink-and-grow sweep.
        while (i <= target) {
            leftEyeHeight = i
            rightEyeHeight = i
            drawEyes(true)
            i += 2
        }
        resetEyes(refresh = true)
        moveEyesAcross(6)
    }
}
