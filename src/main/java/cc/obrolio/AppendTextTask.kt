/*
 * Applies one piece of text to the chat screen, with the mode choosing how. Mode 0 streams it into
 * the last chat message and queues a timed status. Mode 1 replaces the emoji view's text, and any
 * other mode replaces the info view's text. It touches views, so it must run on the main thread.
 */
package cc.obrolio

import cc.axyz.obrolio.tools.StatusTracker
import cc.axyz.obrolio.utils.TempStatus

class AppendTextTask(private val activity: MainActivity, private val text: String, private val mode: Int) : Runnable {

    // 辅助构造 / Secondary constructor
    constructor(activity: MainActivity, text: String) : this(activity, text, 0)

    override fun run() {
        when(mode) {
            0 -> {
                // 更新UI / Update UI
                StatusTracker.setStatus(state = 4, text = text)
                val lastMessage = activity.adapter.messages.lastOrNull()
                if (lastMessage != null) {
                    // 追加文本 / Append text
                    lastMessage.content += this.text
                    // The "Update" payload lets the adapter rebind just part of the item instead
                    // of redrawing all of it.
                    activity.adapter.notifyItemChanged(activity.adapter.messages.lastIndex, "Update")
                } else {
                    // 新增消息 / Add new message
                    activity.adapter.addMessage(
                        ChatMessage(0, this.text, true, null)
                    )
                }
                // 刷新RecyclerView / Refresh RecyclerView
                activity.refreshRecyclerView()
                // The timeout is 300 per character, so a 12-character chunk gives 3600 and an
                // empty chunk gives 0.
                val status = TempStatus(
                    timeoutMillis = 300 * this.text.length.toLong(),
                    key = "B",
                    message = this.text
                )
                activity.messageQueue.putStatus(status)
            }
            1 -> {
                // 更新表情文本 / Update emoji text
                activity.emojiTextView.setText(this.text)
            }
            else -> {
                // 更新信息文本 / Update info text
                activity.infoTextView.setText(this.text)
            }
        }
    }
}
