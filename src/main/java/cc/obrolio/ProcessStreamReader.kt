/*
 * Runnable that does one of three jobs, picked by an integer kind fixed at construction. Kinds 0
 * and 1 drain a CommandRunner's process stdout or stderr and pass each line or chunk to an
 * optional callback while the runner's running flag stays set. Kind 2, built by the second
 * constructor, updates the loading status and progress flag on a MainActivity's chat adapter and
 * then refreshes its list. The fields are typed Any and cast back in run, so the kind must match
 * the owner and callback types passed in.
 */
package cc.obrolio

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 子进程输出读取器
 */
class ProcessStreamReader : Runnable {
    /**
     * 0 reads stdout, 1 reads stderr, and any other value performs the chat status update.
     */
    private val kind: Int
    private val owner: Any
    /**
     * A (String) -> Any? callback for kinds 0 and 1, or a nullable status string for the chat
     * update.
     */
    private val callback: Any?
    private val buffered: Boolean
    constructor(buffered: Boolean, owner: CommandRunner, callback: ((String) -> Any?)?, kind: Int) {
        this.kind = kind
        this.buffered = buffered
        this.owner = owner
        this.callback = callback
    }
    override fun run() {
        when (this.kind) {
            0 -> {
                val caller = owner as CommandRunner
                val checker = callback as? ((String) -> Any?)
                try {
                    // Buffered mode delivers whole lines without their terminators. Otherwise raw
                    // chunks are delivered as they arrive.
                    if (this.buffered) {
                        BufferedReader(InputStreamReader(caller.process!!.inputStream)).use { reader ->
                            var line: String? = null
                            // running is checked before each read, so the loop stops at the next
                            // line once the runner clears it.
                            while (caller.running && (reader.readLine().also { line = it }) != null) {
                                line?.let { checker?.invoke(it) }
                            }
                        }
                    } else {
                        InputStreamReader(caller.process!!.inputStream).use { inputStreamReader ->
                            val stdoutChunk = CharArray(16)
                            var charsRead = 0
                            while (caller.running && (inputStreamReader.read(stdoutChunk).also { charsRead = it }) >= 0) {
                                // A zero-length read is skipped, so the callback never gets an
                                // empty string. A result of -1 ends the loop.
                                if (charsRead > 0) {
                                    checker?.invoke(String(stdoutChunk, 0, charsRead))
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Exceptions are printed only while the runner is still running. Once it has
                    // stopped they are silently dropped.
                    if (caller.running) {
                        e.printStackTrace()
                    }
                }
            }
            1 -> {
                val caller = owner as CommandRunner
                val checker = callback as? ((String) -> Any?)
                try {
                    if (this.buffered) {
                        BufferedReader(InputStreamReader(caller.process!!.errorStream)).use { reader ->
                            var line: String? = null
                            while (caller.running && (reader.readLine().also { line = it }) != null) {
                                line?.let { checker?.invoke(it) }
                            }
                        }
                    } else {
                        BufferedReader(InputStreamReader(caller.process!!.errorStream)).use { reader ->
                            val stderrChunk = CharArray(512)
                            var charsRead = 0
                            while (caller.running && (reader.read(stderrChunk).also { charsRead = it }) >= 0) {
                                if (charsRead > 0) {
                                    checker?.invoke(String(stderrChunk, 0, charsRead))
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (caller.running) {
                        e.printStackTrace()
                    }
                }
            }
            else -> {
                // 更新聊天列表中的加载状态
                val activity = owner as MainActivity
                val adapter: ChatAdapter = activity.adapter
                if (callback != null) {
                    // Only when a status is given and the last message is a sent one, an empty
                    // non-sent message is appended first so the status has a row.
                    if (adapter.messages.last()?.isSent == true) {
                        adapter.addMessage(ChatMessage(0, "", false, null))
                        adapter.notifyItemInserted(adapter.messages.lastIndex)
                    }
                }
                // The status, progress flag and pending row are updated only when the text
                // differs. The list is refreshed either way.
                if (adapter.loadingStatus != callback) {
                    adapter.loadingStatus = callback as String?
                    adapter.showProgress = buffered
                    adapter.notifyItemChanged(adapter.pendingPosition)
                }
                activity.refreshRecyclerView()
            }
        }
    }
    /**
     * In the chat-status form, isVisible is stored in the buffered field and later becomes the
     * adapter's progress flag.
     */
    constructor(activity: MainActivity, status: String?, isVisible: Boolean) {
        this.kind=2
        this.owner = activity
        this.callback=status
        this.buffered=isVisible
    }

}
