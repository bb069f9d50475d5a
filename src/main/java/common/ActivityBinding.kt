package common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import cc.obrolio.R

/**
 * View binding of fragment_agent_store: the list (container) and the text shown when it is empty.
 */
class ActivityBinding(private val rootView: FrameLayout, val container: View, val emptyView: View) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?): ActivityBinding {
            val root = inflater.inflate(R.layout.fragment_agent_store, parent, false) as FrameLayout
            return ActivityBinding(root, root.findViewById(R.id.container), root.findViewById(R.id.emptyView))
        }
    }
}
