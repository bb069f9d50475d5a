/*
 * Appends each received line, plus the platform line separator, to a StringBuilder.
 */
package cc.axyz.obrolio.utils

class StdoutCollector(private val stdoutBuilder: StringBuilder) : Function1<String, Unit> {
    override fun invoke(it: String) {
        this.stdoutBuilder.append(it).append(System.lineSeparator())
    }
}
