package com.google.common.primitives

/**
 * The result of checking a plugin setting's value: validation.ValidationSuccess or
 * validation.ValidationError with its message.
 */
abstract class ValidationResult
