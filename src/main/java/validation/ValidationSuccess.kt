/*
 * Declares ValidationSuccess, a stateless singleton subclass of ValidationResult.
 */
package validation

import com.google.common.primitives.ValidationResult

object ValidationSuccess : ValidationResult()
