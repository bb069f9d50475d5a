/*
 * A failed validation carrying its message, printed as Error(message=...).
 */
package validation

import com.google.common.primitives.ValidationResult

data class ValidationError(val message: String) : ValidationResult() {
    override fun toString(): String = "Error(message=$message)"
}
