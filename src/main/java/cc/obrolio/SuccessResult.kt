/*
 * ApiBase variant carrying a code with value semantics: equality and hash code depend only on
 * code, and toString renders it as Success(code=...).
 */
package cc.obrolio

import unnamed.StringUtils

class SuccessResult(val code: String) : ApiBase() {
    override fun toString(): String = StringUtils.appendAndToString(StringBuilder("Success(code="), code, ")")

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SuccessResult) return false
        val that = other as SuccessResult
        if (this.code != that.code) return false
        return true
    }

    override fun hashCode(): Int {
        return code.hashCode()
    }
}
