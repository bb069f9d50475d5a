/*
 * Shared no-op callback wherever an (Intent) -> Unit is needed.
 */
package cc.obrolio

import android.content.Intent

object EmptyIntentBlock : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        // do nothing
    }
}
