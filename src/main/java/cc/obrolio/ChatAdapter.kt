/*
 * Backs the chat RecyclerView: a caller-owned message list is shown as left or right rows, each
 * drawn either from its prebuilt spans or as Markwon-rendered markdown. Avatars and the welcome
 * flag live in the companion, so every adapter instance shares them, and setAvatar rebinds all
 * rows. addMessage keeps the list at 100 entries and tracks pendingPosition, the newest received
 * row. That row is the only one that shows loadingStatus and, when showProgress is set, a spinner.
 * loadingStatus and showProgress are plain fields, so whoever sets them must notify the row for
 * the change to appear.
 */
package cc.obrolio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cc.axyz.obrolio.security.DeviceConfig
import emphasis.AsteriskDelimiter
import emphasis.UnderscoreDelimiter
import io.noties.markwon.Markwon
import io.noties.markwon.image.ImagesPlugin
import io.noties.markwon.inlineparser.MarkwonInlineParser
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin
import org.commonmark.internal.inline.AsteriskDelimiterProcessor
import org.commonmark.internal.inline.UnderscoreDelimiterProcessor

class ChatAdapter(val messages: ArrayList<ChatMessage?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Built once per adapter and reused for every markdown bind; the !! throws if the application
     * instance is not yet available.
     */
    val markdown: Markwon
    /**
     * Index of the most recent received message; it is shifted down when the oldest row is
     * trimmed.
     */
    var pendingPosition = 0
    var loadingStatus: String? = null
    var showProgress = false

    init {
        this.markdown = Markwon.builder((ObroLioApplication.Companion.instance.get())!!)
            .usePlugin(ImagesPlugin.create { })
            // The app's emphasis processors take the place of the parser's own for '*' and '_'.
            .usePlugin(MarkwonInlineParserPlugin.create(MarkwonInlineParser.factoryBuilder()
                .excludeDelimiterProcessor(AsteriskDelimiterProcessor::class.java)
                .excludeDelimiterProcessor(UnderscoreDelimiterProcessor::class.java)
                .addDelimiterProcessor(AsteriskDelimiter()).addDelimiterProcessor(UnderscoreDelimiter())))
            .build()

        // The welcome row is only added to an empty list, so it always lands at index 0.
        if (messages.isEmpty()) {
            addWelcomeMessage()
        }
        setAvatar(DeviceConfig.avatarUser, true)
        setAvatar(DeviceConfig.avatarRobot, false)
    }

    fun addMessage(message: ChatMessage) {
        messages.add(message)
        notifyItemInserted(messages.size - 1)
        // Cap of 100: adding the 101st message removes index 0, so a pendingPosition of 50 becomes
        // 49 and still points at the same message.
        if (messages.size > 100) {
            // 超过100条时移除最早的一条记录
            welcomeShown = false
            messages.removeAt(0)
            notifyItemRemoved(0)
            if (this.pendingPosition > 0) {
                this.pendingPosition--
            }
        }
        // A received message at a new index takes over pendingPosition. If a status is showing,
        // the old row is rebound to hide it and the new last row is rebound to show it.
        if (!message.isSent && this.pendingPosition != messages.size - 1) {
            if (loadingStatus != null) {
                notifyItemChanged(this.pendingPosition)
                notifyItemChanged(messages.size - 1)
            }
            this.pendingPosition = messages.size - 1
        }
    }

    fun addWelcomeMessage() {
        // An empty welcome template means no welcome row is added, and welcomeShown stays
        // unchanged.
        if (DeviceConfig.welcomeMessage.isEmpty()) {
            return
        }
        // Welcome row: id 1, on the received side, with no spans, so it is rendered as markdown.
        val welcome = ChatMessage(
            1,
            buildWelcomeText(),
            false,
            null
        )
        messages.add(welcome)
        welcomeShown = true
        notifyItemInserted(0)
    }

    /**
     * Replaces the user or robot avatar with the bitmap decoded from the file path avatar.
     */
    fun setAvatar(avatar: String, user: Boolean) {
        if (user) {
            val oldAvatar: Bitmap? = userAvatar
            // The field is cleared before the old bitmap is recycled, so no bind can pick up a
            // recycled bitmap. An empty path, or a file BitmapFactory cannot decode, leaves the
            // field null, and rows fall back to the default drawable.
            userAvatar = null
            if (oldAvatar != null) {
                oldAvatar.recycle()
            }
            if (avatar.isNotEmpty()) {
                userAvatar = BitmapFactory.decodeFile(avatar)
            }
        } else {
            val oldAvatar: Bitmap? = botAvatar
            botAvatar = null
            if (oldAvatar != null) {
                oldAvatar.recycle()
            }
            if (avatar.isNotEmpty()) {
                botAvatar = BitmapFactory.decodeFile(avatar)
            }
        }
        // Avatars appear in every row, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 is a sent message and type 0 a received one; onCreateViewHolder maps them to the
        // right and left layouts.
        return if (messages.get(position)!!.isSent) {
            1
        } else {
            0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as ChatViewHolder
        val msg = messages.get(position)!!
        val content = msg.ssb
        // Prebuilt spans are shown as they are, with clickable links and no tap highlight.
        // Otherwise the content is parsed and rendered as markdown again on every bind.
        if (content != null) {
            holder.contentText.text = content
            holder.contentText.movementMethod = LinkMovementMethod.getInstance()
            holder.contentText.highlightColor = Color.TRANSPARENT
            holder.contentText.setLineSpacing(0f, 1.5f)
        } else {
            holder.contentText
                .setHighlightColor(Color.parseColor("#A14CAF50"))
            holder.contentText.setLineSpacing(0f, 1f)
            val node = markdown.parse(msg.content)
            val spanned = markdown.render(node)
            this.markdown.setParsedMarkdown(holder.contentText, spanned)
        }
        // Sent rows style contentText directly, while received rows style bubbleView, which a
        // layout may leave out.
        if (msg.isSent) {
            if (DeviceConfig.backgroundPicture.isEmpty()) {
                holder.contentText.setBackgroundResource(R.drawable.left_bubble)
            } else {
                holder.contentText
                    .setBackgroundResource(R.drawable.left_bubble_no_bg)
            }
            val avatar: Bitmap? = userAvatar
            if (avatar != null) holder.avatarView.setImageBitmap(avatar)
            else holder.avatarView
                .setImageResource(R.drawable.default_ava_user)
        } else {
            if (DeviceConfig.backgroundPicture.isEmpty()) {
                if (holder.bubbleView != null) holder.bubbleView
                    .setBackgroundResource(R.drawable.right_bubble)
            } else {
                if (holder.bubbleView != null) holder.bubbleView
                    .setBackgroundResource(R.drawable.right_bubble_no_bg)
            }
            val avatar: Bitmap? = botAvatar
            if (avatar != null) holder.avatarView.setImageBitmap(avatar)
            else holder.avatarView
                .setImageResource(R.drawable.default_ava_robot)
        }
        // Tapping an avatar picks a new one for that side; AvatarSelectedCallback stores and shows it.
        holder.avatarView.setOnClickListener { v -> (v.context as? MainActivity)?.let { cc.axyz.obrolio.tools.AvatarImagePicker.pickImage(it.avatarPicker, if (msg.isSent) "user" else "robot", AvatarSelectedCallback(it, msg.isSent)) } }

        val loadingView = holder.loadingView
        val status = loadingStatus
        // Only the pending row shows the loading area, and only for a non-empty status. Every
        // other row hides it, so recycled views never keep a stale status.
        if (pendingPosition == position && status != null && !status.isEmpty()) {
            loadingView?.visibility = View.VISIBLE
            holder.statusText?.text = status
            if (holder.progressIndicator != null) {
                holder.progressIndicator.visibility = if (showProgress) 
                    View.VISIBLE else View.GONE
                holder.progressIndicator.isIndeterminate = true
            }
        } else {
            loadingView?.visibility = View.GONE
        }

        if (msg.content.isEmpty() && msg.ssb == null) {
            // 防止渲染空气泡
            holder.contentText.visibility = View.GONE
        } else {
            holder.contentText.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // viewType 0, a received message, inflates the left layout; any other value inflates the
        // right one.
        val layoutResId =
            if (viewType == 0) R.layout.item_chat_left else R.layout.item_chat_right
        val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
        return ChatViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        val vh = holder as ChatViewHolder
        // With no payload, super hands off to the full two-argument bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(vh, position, payloads)
            return
        }
        // A payload bind redoes only the text, the loading area and visibility. It leaves the
        // avatars, bubble backgrounds and click listener from the last full bind, and the payload
        // contents are not read.
        val msg = messages.get(position)!!
        val content = msg.ssb
        if (content != null) {
            vh.contentText.text = content
            vh.contentText.movementMethod = LinkMovementMethod.getInstance()
            vh.contentText.highlightColor = Color.TRANSPARENT
            vh.contentText.setLineSpacing(0f, 1.5f)
        } else {
            vh.contentText
                .setHighlightColor(Color.parseColor("#A14CAF50"))
            vh.contentText.setLineSpacing(0f, 1f)
            val node = markdown.parse(msg.content)
            val spanned = markdown.render(node)
            this.markdown.setParsedMarkdown(vh.contentText, spanned)
        }
        val loadingView = vh.loadingView
        val status = loadingStatus
        if (pendingPosition == position && status != null && !status.isEmpty()) {
            loadingView?.visibility = View.VISIBLE
            vh.statusText?.text = status
            if (vh.progressIndicator != null) {
                vh.progressIndicator.visibility = if (showProgress) 
                    View.VISIBLE else View.GONE
                vh.progressIndicator.isIndeterminate = true
            }
        } else {
            loadingView?.visibility = View.GONE
        }

        if (msg.content.isEmpty() && msg.ssb == null) {
            // 防止渲染空气泡
            vh.contentText.visibility = View.GONE
        } else {
            vh.contentText.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Set when the welcome row is added and cleared when the oldest row is trimmed; all
         * adapter instances share it.
         */
        var welcomeShown = false
        var botAvatar: Bitmap? = null
        var userAvatar: Bitmap? = null
        /**
         * Fills {name} in the welcome template with the current agent, or with the built-in
         * default name when no agent is set; "Hi, {name}" with agent Nova gives "Hi, Nova".
         */
        fun buildWelcomeText(): String {
            if (DeviceConfig.currentAgent.isNotEmpty()) {
                return DeviceConfig.welcomeMessage
                    .replace("{name}", DeviceConfig.currentAgent)
            }
            return DeviceConfig.welcomeMessage.replace("{name}", "小智")
        }
    }
}
