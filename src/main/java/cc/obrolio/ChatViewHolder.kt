/*
 * Looks up a chat row's views once so binds avoid repeated searches; the adapter null-checks the
 * nullable ones.
 */
package cc.obrolio

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator

internal class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatarView: ImageView = itemView.findViewById<ImageView>(R.id.avatar)!!
    /**
     * May be absent from a layout; avatar and content_text are required, and the !! throws if
     * either is missing.
     */
    val bubbleView: View? = itemView.findViewById(R.id.bubble)
    val contentText: TextView = itemView.findViewById<TextView>(R.id.content_text)!!
    val loadingView: View? = itemView.findViewById(R.id.loading_view)
    val progressIndicator: CircularProgressIndicator? =
        itemView.findViewById(R.id.progress_indicator)
    val statusText: TextView? = itemView.findViewById(R.id.status)
}
