/*
 * Scrolls the chat list to its newest message. It either jumps straight there or smooth-scrolls
 * and then posts a delayed jump to settle the final position.
 */
package cc.obrolio

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 聊天滚动到底部任务
 */
class ScrollToBottomTask(private val recyclerView: RecyclerView, private val activity: MainActivity, private val scrollCount: Int) : Runnable {
    override fun run() {
        when (scrollCount) {
            // 0 和 1：直接定位到最后一条；其它：先平滑滚动，200ms 后再定位
            0, 1 -> recyclerView.scrollToPosition(activity.adapter.messages.size - 1)
            else -> {
                // This is null when the layout manager is not linear, and that case falls to the
                // smoothScrollToPosition branch.
                val lastVisiblePos = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()
                if (lastVisiblePos == activity.adapter.messages.size - 1) {
                    // Pixels still below the viewport. For example, a range of 2000, an extent of
                    // 800 and an offset of 1100 leave 100 to scroll.
                    val remainBottomHeight = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent() - recyclerView.computeVerticalScrollOffset()
                    // When the last item is already fully in view, nothing is scrolled or posted.
                    if (remainBottomHeight > 0) {
                        recyclerView.smoothScrollBy(0, remainBottomHeight)
                        // The follow-up with count 1 jumps to the last item after 200 ms, whether
                        // or not the animation has finished.
                        activity.handler.postDelayed(ScrollToBottomTask(recyclerView, activity, 1), 200)
                    }
                } else {
                    recyclerView.smoothScrollToPosition(activity.adapter.messages.size - 1)
                    activity.handler.postDelayed(ScrollToBottomTask(recyclerView, activity, 0), 200)
                }
            }
        }
    }
}
