/*
 * Checks the app signature through SignatureUtils and throws a NullPointerException when it is not
 * valid; otherwise it returns normally without suspending.
 */
package cc.obrolio

import android.content.Context
import cc.axyz.obrolio.security.SignatureUtils

suspend fun contextCheckSuspend(context: Context) {
    val isSignatureValid: Boolean = SignatureUtils.isSignatureValid(context)
    if (!isSignatureValid) {
        throw NullPointerException("context is null")
    }
}
