/*
 * Exception carrying a caller-supplied message for failed configuration validation.
 */
package cc.axyz.obrolio.plugin.config.io

class ValidationException(message: String) : Exception(message)
