/*
 * Shows each received line on an optional progress dialog and blocks the calling thread until the
 * main dispatcher has applied it; a null dialog only skips the message.
 */
package cc.axyz.obrolio.plugin.util

import android.app.ProgressDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class OutputLineHandler(private val progressDialog: ProgressDialog?) : Function1<String, Unit> {
    override fun invoke(line: String) {
        runBlocking {
            withContext(Dispatchers.Main) {
                progressDialog?.setMessage(line)
            }
        }
    }
}
