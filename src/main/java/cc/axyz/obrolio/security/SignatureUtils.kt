/*
 * Signs request queries and checks the installed app's signing certificate against a fixed hash.
 * buildSignedQuery works alone, hashing the current time, a random nonce and a fixed salt with
 * SHA-1. isSignatureValid calls getSignatureHash, which reads the first signer through
 * PackageManager and hashes it with SHA-256. Any failure in that lookup yields null, which makes
 * the check false.
 */
package cc.axyz.obrolio.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.security.MessageDigest

object SignatureUtils {

    // Builds the "sign=...&timestamp=...&nonce=..." query from a SHA-1 over timestamp, nonce and salt
    fun buildSignedQuery(): String {
        val timestamp = System.currentTimeMillis().toString()
        // Math.random() is in [0,1), so the nonce is 0 to 9999 with no zero padding; for example
        // 0.12345 times 10000 gives 1234.
        val nonce = (Math.random() * 10000).toInt().toString()

        val input = "$timestamp/$nonce/$nonce/OWY2NjMwYmY2MjQ5OWIwNTlhYWQ2YmY3NTFkNmI5ZTQK"
        val sign = MessageDigest.getInstance("SHA-1")
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "sign=$sign&timestamp=$timestamp&nonce=$nonce"
    }

    // SHA-256 of the first APK signer, or null when unavailable
    fun getSignatureHash(context: Context): String? {
        try {
            // From API 28 the signing-certificate flag and signingInfo replace the deprecated
            // signatures field, and the check below must branch the same way so that it reads the
            // field this request filled.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
            }
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }
            if (signatures.isNullOrEmpty()) {
                Log.e("Signature", "No signatures found")
                return null
            }
            // Only the first signer is hashed, and the result is 64 lowercase hex characters.
            val signature = signatures.first()
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(signature.toByteArray())
            return digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e("Signature", "Error getting signature", e)
            return null
        }
    }

    fun isSignatureValid(context: Context): Boolean {
        val expectedHash = "30890e62073e030eab109076b36299dd9b449155cc37d11e0dcbbd0f551b5d99"
        val currentHash = getSignatureHash(context)
        // A null hash never equals the constant, so any lookup failure returns false; the
        // comparison is case-sensitive and matches because the hash is built with lowercase %02x.
        return currentHash == expectedHash
    }
}
