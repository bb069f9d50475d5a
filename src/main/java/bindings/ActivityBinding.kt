package bindings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import cc.obrolio.R

/**
 * Two-view binding: the plugin store (list + loading text, from fragment_plugin_store) and the
 * plugin settings page (save button + item layout). kind tells which screen built it.
 */
class ActivityBinding(private val rootView: View, val firstView: View, val secondView: View, val kind: Int) : ViewBinding {

    // The plugin store's second view is its loading text.
    val loadingText: View get() = secondView

    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?): ActivityBinding {
            val root = inflater.inflate(R.layout.fragment_plugin_store, parent, false)
            return ActivityBinding(root, root.findViewById(R.id.recyclerView), root.findViewById(R.id.loadingText), 0)
        }
    }
}
