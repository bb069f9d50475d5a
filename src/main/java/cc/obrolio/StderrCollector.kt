/*
 * Callback that appends each stderr piece it receives to the supplied builder.
 */
package cc.obrolio

/**
 * 标准错误输出收集器
 */
class StderrCollector(private val stderrBuilder: StringBuilder) : (String) -> Unit {
    override fun invoke(c: String) {
        stderrBuilder.append(c)
    }
}
