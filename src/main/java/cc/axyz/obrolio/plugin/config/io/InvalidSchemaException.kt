/*
 * Exception for a configuration schema that is rejected; the message defaults to a generic text.
 */
package cc.axyz.obrolio.plugin.config.io

class InvalidSchemaException(message: String = "Invalid configuration schema") : Exception(message)
