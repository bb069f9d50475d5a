/*
 * Inflates the second screen's layout, checks that its button and text view both exist, and keeps
 * a binding of type m only while the view lives. Once the view is created, the button gets a click
 * listener from j_2.
 */
package cc.axyz.obrolio.fragment

import android.os.Bundle
import android.support.v4.media.m
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings
import cc.obrolio.R

class SecondFragment : Fragment() {
    private var _binding: m? = null

    // Only valid between onCreateView and onDestroyView
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_second, container, false)
        // id tracks the view being checked, so the exception names whichever one is missing.
        var id = R.id.button_second
        val button = ViewBindings.findChildViewById<Button>(rootView, R.id.button_second)
        if (button != null) {
            id = R.id.textview_second
            // The text view is only checked for presence; the binding is built from the root and
            // the button.
            if (ViewBindings.findChildViewById<TextView>(rootView, R.id.textview_second) != null) {
                this._binding = m(rootView as NestedScrollView, button)
                return rootView
            }
        }
        throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the view be collected; reading binding after this throws
        // NullPointerException.
        this._binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btn = binding.b as Button
        btn.setOnClickListener(androidx.navigation.j_2(this, 4))
    }
}
