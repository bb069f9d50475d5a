/*
 * Appends each received line, followed by a newline, to the shared StringBuilder.
 */
package cc.axyz.obrolio.plugin.util

class LineAppender(private val sb: StringBuilder) : Function1<String, Unit> {
    override fun invoke(line: String) {
        sb.append(line).append("\n")
    }
}
