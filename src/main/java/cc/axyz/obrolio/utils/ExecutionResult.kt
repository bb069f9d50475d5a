package cc.axyz.obrolio.utils

// 结果类 (Data class for results)
data class ExecutionResult(
    val exitCode: Int?,
    val stdout: String,
    val stderr: String,
    val error: String?
)
