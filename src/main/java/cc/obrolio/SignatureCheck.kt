/*
 * Reads the app's signature hash through SignatureUtils and has ActivationApiHolder's API check it
 * across servers, returning a VerificationResult.
 */
package cc.obrolio

import cc.axyz.obrolio.security.ActivationApiHolder
import cc.axyz.obrolio.security.SignatureUtils
import cc.axyz.obrolio.security.VerificationResult

/**
 * 签名验证
 * 读取应用签名并交给服务器校验
 */
class SignatureCheck(private val activity: MainActivity) {

    suspend fun verify(): VerificationResult {
        val signatureHash = SignatureUtils.getSignatureHash(activity)
        // When no hash can be read (null or empty), it fails locally with code -1 and never
        // contacts a server.
        return if (signatureHash.isNullOrEmpty()) {
            VerificationResult(false, "签名校验失败", -1)
        } else {
            ActivationApiHolder.api.verifyAcrossServers(activity, signatureHash)
        }
    }

}
