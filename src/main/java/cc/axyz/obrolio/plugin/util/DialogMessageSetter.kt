/*
 * Forwards each received string to the held progress dialog as its message.
 */
package cc.axyz.obrolio.plugin.util

import android.app.ProgressDialog

class DialogMessageSetter(private val dialog: ProgressDialog) : Function1<String, Unit> {
    override fun invoke(it: String) {
        dialog.setMessage(it)
    }
}
