/*
 * Connects a callback that reports a status and a message to a suspended coroutine. It resumes the
 * continuation with the status, and on failure it shows the message in a toast that uses the
 * application context.
 */
package cc.axyz.obrolio.fragment

import android.widget.Toast
import cc.obrolio.ObroLioApplication
import kotlinx.coroutines.CancellableContinuation
import kotlin.Result

internal class ResultToastCallback(
    private val continuation: CancellableContinuation<Boolean>,
    private val application: ObroLioApplication
) : Function2<Boolean, String, Unit> {

    override fun invoke(status: Boolean, message: String) {
        // Resuming a CancellableContinuation a second time throws, so this callback must be called
        // only once.
        continuation.resumeWith(Result.success(status))
        if (!status) {
            Toast.makeText(application, message, Toast.LENGTH_SHORT).show()
        }
    }
}
