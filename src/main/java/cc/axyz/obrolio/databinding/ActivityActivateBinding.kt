/*
 * Binds the activate screen's layout. inflate builds the CoordinatorLayout root and looks up the
 * toolbar and fab by id, and getRoot returns that root for use as the content view.
 */
package cc.axyz.obrolio.databinding

import android.view.LayoutInflater
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewbinding.ViewBinding
import cc.obrolio.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * View binding of activity_activate: the toolbar, the nav host below it and the floating button.
 */
class ActivityActivateBinding(
    private val rootView: CoordinatorLayout,
    val toolbar: Toolbar,
    val fab: FloatingActionButton
) : ViewBinding {

    override fun getRoot(): CoordinatorLayout = rootView

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityActivateBinding {
            // The layout is inflated with no parent and is not attached. The cast throws if the
            // layout's root is not a CoordinatorLayout.
            val root = inflater.inflate(R.layout.activity_activate, null, false) as CoordinatorLayout
            return ActivityActivateBinding(root, root.findViewById(R.id.toolbar), root.findViewById(R.id.fab))
        }
    }
}
