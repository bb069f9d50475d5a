/*
 * Plays idle eye animations on the activity's emoji view until the scope is cancelled. After a
 * one-second start, each step waits 1 to 2 s and draws 1 to 5: a 1 or 2 moves the eyes, a 3 or 4
 * does nothing, and a 5 plays a spin. Spin directions flip after each spin, and every second spin
 * resets the eyes and draws fresh directions.
 */
package cc.obrolio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.random.Random

/**
 * 表情随机动画循环
 */
class EmojiAnimationLoop(private val activity: MainActivity) {

    /**
     * nextInt(0, 2) gives 0 or 1, so this is 1 or -1.
     */
    private var flag2 = 1 - 2 * Random.nextInt(0, 2)

    private var flag3 = 1 - 2 * Random.nextInt(0, 2)

    private var count = 0

    /**
     * 启动动画循环
     */
    suspend fun run(scope: CoroutineScope) {
        delay(1000)
        while (scope.isActive) {
            for (i in 1..10) {
                delay(Random.nextInt(1000, 2001).toLong())
                val randomInt = Random.nextInt(1, 6)
                if (randomInt < 3) {
                    activity.emojiView.animator.moveEyesAcross(6)
                } else if (randomInt != 5) {
                    continue
                } else {
                    activity.emojiView.animator.playSpin(flag2, flag3)
                    flag2 = -flag2
                    flag3 = -flag3
                    count++
                    if (count == 2) {
                        activity.emojiView.animator.resetEyes(true)
                        count = 0
                        flag2 = 1 - 2 * Random.nextInt(0, 2)
                        flag3 = 1 - 2 * Random.nextInt(0, 2)
                    }
                }
            }
        }
    }
}
