package cc.axyz.obrolio.security

import java.util.Arrays

data class KeyResult(
    val isSuccess: Boolean,
    val errorMessage: String? = null,
    val key: ByteArray? = null
) {
    /**
     * Prints the key's bytes one by one rather than the array identity.
     */
    override fun toString(): String {
        return "KeyResult(isSuccess=$isSuccess, errorMessage=$errorMessage, key=${Arrays.toString(key)})"
    }
}
