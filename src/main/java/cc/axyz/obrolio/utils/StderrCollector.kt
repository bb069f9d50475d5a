/*
 * Splits incoming lines: ProcessManager error messages go to a shared reference, and all others go
 * to a StringBuilder.
 */
package cc.axyz.obrolio.utils

import kotlin.jvm.internal.Ref

class StderrCollector(
    private val pmError: Ref.ObjectRef<String>,
    private val stderrBuilder: StringBuilder
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        if (it.startsWith("ProcessManager Error:")) {
            // A null element is treated as empty before appending.
            this.pmError.element =
                (this.pmError.element ?: "") + it + System.lineSeparator()
        } else {
            this.stderrBuilder.append(it).append(System.lineSeparator())
        }
    }
}
