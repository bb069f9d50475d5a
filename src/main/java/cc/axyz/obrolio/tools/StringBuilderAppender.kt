/*
 * Collects streamed text into the given builder, adding each piece with no separator.
 */
package cc.axyz.obrolio.tools

class StringBuilderAppender(private val sb: StringBuilder) : (String) -> Unit {
    override fun invoke(it: String) {
        sb.append(it)
    }
}
