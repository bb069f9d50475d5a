/*
 * Sets each received string as the message of the held progress dialog.
 */
package cc.axyz.obrolio.plugin.util

import android.app.ProgressDialog

class ProgressMessageSetter(private val dialog: ProgressDialog) : Function1<String, Unit> {
    override fun invoke(it: String) {
        dialog.setMessage(it)
    }
}
