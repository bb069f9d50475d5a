/*
 * ApiBase variant carrying an error message with value semantics: equality and hash code depend
 * only on message, and toString renders it as Error(message=...).
 */
package cc.obrolio

import unnamed.StringUtils

class ErrorResult(val message: String) : ApiBase() {
    override fun toString(): String = StringUtils.appendAndToString(StringBuilder("Error(message="), message, ")")

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ErrorResult) return false
        val that = other as ErrorResult
        if (this.message != that.message) return false
        return true
    }

    override fun hashCode(): Int {
        return message.hashCode()
    }
}
