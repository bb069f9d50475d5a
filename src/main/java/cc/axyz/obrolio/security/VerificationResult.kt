/*
 * Carries a verification outcome; each field defaults to false, zero or null.
 */
package cc.axyz.obrolio.security

data class VerificationResult(
    val isSuccess: Boolean = false,
    val errorMessage: String? = null,
    val errorCode: Int = 0,
    val permission: Boolean = false,
    val receivedOK: Boolean = false
)
