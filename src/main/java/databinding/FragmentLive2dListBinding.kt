/*
 * Holds the root FrameLayout of fragment_live2d_list with its model list and the frame that takes
 * the preview GL view, all found once at inflation so callers need no lookups of their own.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import cc.obrolio.R

/**
 * View binding of fragment_live2d_list: the model list and the container of the preview GL view.
 */
class FragmentLive2dListBinding(
    private val rootView: FrameLayout,
    val recyclerView: RecyclerView,
    val l2dContainer: FrameLayout
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        /**
         * The inflated root is cast to FrameLayout, so the layout must have one at its top.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentLive2dListBinding {
            val root = inflater.inflate(R.layout.fragment_live2d_list, parent, attachToParent) as FrameLayout
            return FragmentLive2dListBinding(root, root.findViewById(R.id.recyclerView), root.findViewById(R.id.l2dContainer))
        }
    }
}
