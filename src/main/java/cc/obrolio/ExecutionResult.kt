/*
 * Command result; the public constructor takes stdout, stderr, then the nullable exit code.
 */
package cc.obrolio

/**
 * 命令执行结果
 */
data class ExecutionResult private constructor(val exitCode:Int?, val stdout: String, val stderr: String) {
    constructor(stdout: String, stderr: String, exitCode: Int?) : this(exitCode, stdout, stderr)
}
