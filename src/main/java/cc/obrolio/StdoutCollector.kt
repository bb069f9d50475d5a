/*
 * Callback that appends each stdout piece it receives to the supplied builder.
 */
package cc.obrolio

/**
 * 标准输出收集器
 */
class StdoutCollector(private val stdoutBuilder: StringBuilder) : Function1<String, Unit> {
    override fun invoke(c: String) {
        stdoutBuilder.append(c)
    }
}
