package validation

import com.google.common.primitives.b_2

data class ValidationError(val message: String) : b_2() {
    /**
     * Prints "Error(message=...)" instead of the data class default form.
     */
    override fun toString(): String = "Error(message=$message)"
}
