/*
 * Routes a back gesture to one of two handlers, picked by kind. With kind 0 the target is cast to
 * SettingsActivity, and any other kind casts it to a MaterialBackHandler. A target of the wrong
 * type fails with a ClassCastException when the gesture arrives.
 */
package cc.axyz.obrolio.activity

import android.window.OnBackInvokedCallback
import com.google.android.material.motion.MaterialBackHandler

// Back-gesture callback shared by SettingsActivity and MaterialBackHandler targets.
class BackInvokedCallback(
    private val target: Any,
    private val kind: Int // 0 = SettingsActivity, otherwise a MaterialBackHandler
) : OnBackInvokedCallback {

    override fun onBackInvoked() = when (kind) {
        0 -> {
            val activity = target as SettingsActivity
            // A true result means handleBackPress consumed the press and the activity stays open.
            // False falls through to finish(). The else Unit keeps both branches of this
            // expression body of type Unit.
            if (!activity.handleBackPress()) {
                activity.finish()
            } else Unit
        }
        else -> {
            val materialBackHandler = target as com.google.android.material.motion.MaterialBackHandler
            materialBackHandler.handleBackInvoked()
        }
    }
}
