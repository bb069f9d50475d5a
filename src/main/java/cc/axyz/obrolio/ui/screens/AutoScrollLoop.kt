/*
 * Scrolls a scroll state back and forth until the coroutine is cancelled. Each pass is a one
 * second pause, a linear animated glide to the bottom, another pause, then an instant jump to the
 * top.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Continuously scroll back and forth: first scroll to bottom, wait, then scroll back to top.
 */
private suspend fun CoroutineScope.AutoScrollLoop(scrollState: ScrollState, text: String) {
    val maxScroll = scrollState.maxValue
    // The content already fits, so there is nothing to scroll and no loop starts.
    if (maxScroll <= 0) return
    // Allows 150 ms per character with a 3000 ms minimum, so 10 characters give 3000 ms and 40
    // give 6000 ms.
    val duration: Int = (text.length * 150).coerceAtLeast(3000)
    val delayBetween = 1000L

    if (!isActive) return
    delay(delayBetween)
    while (true) {
        scrollState.animateScrollTo(
            scrollState.maxValue,
            animationSpec = tween(durationMillis = duration, easing = LinearEasing)
        )
        delay(delayBetween)
        scrollState.scrollTo(0)
        if (!isActive) return
        delay(delayBetween)
    }
}
