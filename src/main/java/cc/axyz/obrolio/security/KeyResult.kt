package cc.axyz.obrolio.security

data class KeyResult(
    val isSuccess: Boolean,
    val errorMessage: String? = null,
    val key: ByteArray? = null
) {
    /**
     * Prints only the key's length rather than its bytes or the array identity.
     */
    override fun toString(): String {
        return "KeyResult(isSuccess=$isSuccess, errorMessage=$errorMessage, key=${key?.let { "[${it.size} bytes]" }})"
    }
}
