/*
 * Fades in the activity's emoji text view and makes it bob up and down, keeps it visible while the
 * voice session is playing, then hides it. The animation starts only when the view is fully
 * transparent, so a call while it is already visible adds no second animation but still waits and
 * hides. After two 500 ms waits, the loop checks every 500 ms and leaves once playback stops, the
 * live2d flag is set, or the scope is no longer active.
 */
package cc.obrolio

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import cc.axyz.obrolio.security.DeviceConfig
import com.google.common.util.concurrent.w_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class EmojiAnimator(private val activity: MainActivity) {
    suspend fun run(scope: CoroutineScope) {
        var animatorSet: AnimatorSet? = null
        activity.emojiTextView.apply {
            if (alpha == 0.0f) {
                // Moves 5 dp, converted to pixels for this screen; at a density of 2.0 that is 10
                // px.
                val translationY = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics
            )
                val fadeIn =
                    ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f)
                        .apply {
                            duration = 1000
                            interpolator = AccelerateDecelerateInterpolator()
                        }

                // 上下移动动画
                val moveUpDown = ObjectAnimator.ofFloat(
                    this,
                    View.TRANSLATION_Y,
                    0f, -translationY, translationY, -translationY / 2, translationY / 2, 0f
                ).apply {
                    // The six values are spread evenly over 3000 ms, so each of the five linear
                    // steps takes 600 ms.
                    duration = 3000
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = LinearInterpolator()
                }

                // 组合动画
                animatorSet = AnimatorSet().apply {
                    // The bobbing starts only after the 1000 ms fade-in ends, and it repeats until
                    // the set is cancelled below.
                    playSequentially(fadeIn, moveUpDown)
                    start()
                }
            }
        }

        // 每隔500毫秒检查一次状态
        delay(500)
        // If the scope is already inactive after the first wait, the loop is skipped and the view
        // is hidden at once.
        if (scope.isActive) {
            delay(500)
            while (true) {
                val audio = w_2.voiceController().session
                val audioIsActive = audio != null && audio.recorder.sessionState.isPlaying
                val live2dEnabled = DeviceConfig.live2dEnabled
                val alwaysOnListener =
                    live2dEnabled.get()
                if (!audioIsActive) break
                if (alwaysOnListener) break
                if (!scope.isActive) break
                delay(500)
            }
        }
        // animatorSet is null when the view was already visible; resetting alpha to 0 lets the
        // next call animate again.
        animatorSet?.cancel()
        activity.emojiTextView.alpha = 0f
    }
}
