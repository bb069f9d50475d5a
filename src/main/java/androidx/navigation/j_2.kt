package androidx.navigation

import android.view.View
import cc.obrolio.R

/**
 * Click listeners of the activation screens; [kind] picks the body: 4 = SecondFragment's button,
 * back to the first screen.
 */
class j_2(private val target: Any, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            4 -> Navigation.findNavController(v).navigate(R.id.action_SecondFragment_to_FirstFragment)
        }
    }
}
