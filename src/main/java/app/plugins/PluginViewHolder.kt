/*
 * Holds the views of one item_plugins row, looked up once when the holder is created, so that
 * PluginAdapter can bind each field directly.
 */
package app.plugins

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cc.obrolio.R
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.textview.MaterialTextView

class PluginViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val icon: ShapeableImageView = itemView.findViewById(R.id.plugin_icon)
    val titleView: TextView = itemView.findViewById(R.id.plugin_title)
    val summaryView: TextView = itemView.findViewById(R.id.plugin_summary)
    val authorView: MaterialTextView = itemView.findViewById(R.id.plugin_author)
    /**
     * Shows either the install or the update label, depending on which PluginAdapter sets.
     */
    val actionButton: Button = itemView.findViewById(R.id.plugin_install)
    val settingsButton: ImageButton = itemView.findViewById(R.id.plugin_settings)
    val moreButton: ImageButton = itemView.findViewById(R.id.plugin_more)
}
