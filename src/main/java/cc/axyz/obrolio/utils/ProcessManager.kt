package cc.axyz.obrolio.utils

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

/**
 * Runs one external process at a time in workingDirectory and passes stdout and stderr lines to
 * callbacks on two reader threads.
 */
class ProcessManager(private val workingDirectory: File) {
    /**
     * Set true only when execute reaches its end; the stdin-failure return leaves it false.
     */
    @Volatile
    var finished = false
        private set

    // 当前运行的进程 (Current running process)
    private var process: Process? = null

    // 处理进程输出的线程 (Thread for handling process output)
    private var stdoutThread: Thread? = null
    private var stderrThread: Thread? = null

    // 添加一个运行状态标志 (Add a flag to track running state)
    @Volatile
    private var running = false

    // 自定义环境变量
    private val environment = HashMap<String, String>()

    /**
     * 配置要添加到进程环境中的自定义变量。(Configures custom variables to be added to the process environment.)
     * 此调用会影响后续对 execute() 的调用。(This call affects subsequent calls to execute().)
     * 可多次调用以添加、覆盖或更新多个变量。(Can be called multiple times to add, override or update multiple variables.)
     * @param key 环境变量的名称 (Name of the environment variable)
     * @param value 环境变量的值 (Value of the environment variable)
     */
    fun putEnvironment(key: String, value: String) {
        // Copied into the builder at each start, overriding inherited variables of the same name;
        // an already started process is unaffected.
        environment[key] = value
    }

    companion object {
        @JvmStatic
        fun getPid(process: Process): Long {
            return try {
                // 尝试使用 pid() 方法 (Try using the pid() method)
                val getPidMethod = Process::class.java.getMethod("pid")
                // Called by reflection so no pid() method is needed at compile time; without one,
                // the implementation's "pid" int field is read.
                getPidMethod.invoke(process) as Long
            } catch (e: NoSuchMethodException) {
                // 回退到读取 pid 字段 (Fall back to reading the pid field)
                val pidValue = try {
                    val pidField = process.javaClass.getDeclaredField("pid")
                    pidField.isAccessible = true
                    pidField.get(process) as Int
                } catch (e1: Exception) {
                    throw UnsupportedOperationException(
                        "Cannot get PID on this platform/Process implementation",
                        e1
                    )
                }
                pidValue.toLong()
            } catch (e: Exception) {
                // Only failures of the pid() lookup or call are wrapped here; the
                // UnsupportedOperationException above propagates unwrapped.
                throw RuntimeException("Failed to get PID", e)
            }
        }
    }

    /**
     * Ends on EOF, interrupt, or running turning false. The flag is checked only between lines, so
     * a blocked readLine must return first.
     */
    fun readStream(inputStream: InputStream, listener: ((String) -> Unit)?) {
        var line: String?
        try {
            BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8)).use { reader ->
                // 循环时检查 running 以响应停止 (Check running in the loop to respond to stop)
                while (running && !Thread.currentThread().isInterrupted) {
                    // 阻塞 IO 操作会一直阻塞，直到有数据可读
                    line = reader.readLine() ?: return@use // stream closed when finished
                    listener?.invoke(line!!)
                }
            }
        } catch (e: IOException) {
            // 捕获 IOException 通常发生在流被关闭时，这是预期的停止方式，不做处理
        } catch (e: InterruptedException) {
            // 捕获线程中断
            Thread.currentThread().interrupt() // 恢复中断状态
        } catch (e: Exception) {
            // 捕获其他潜在错误
            if (running) {
                // Errors after a stop are expected as streams close, so only those seen while
                // running are printed.
                e.printStackTrace()
            }
        }
    }

    /**
     * Concurrent callers queue on this monitor. Returns the exit code, or null if another run is
     * active or a failure comes before waitFor returns.
     */
    @Synchronized
    fun execute(
        executablePath: String, // 可执行文件的路径 (Path to the executable)
        args: List<String>, // 命令的参数 (Arguments for the command)
        stdinInput: String? = null, // 要写入进程 stdin 的可选字符串，适合短文本。(写入大量数据会被阻塞)
        listener: ((String) -> Unit)? = null, // 每处理一行 stdout 的回调函数。(Optional callback for each line of stdout.)
        cancel: ((String) -> Unit)? = null // 每处理一行 stderr 或管理器错误的回调函数。(Optional callback for each line of stderr or manager error.)
    ): Int? {
        // 检查是否已有进程运行，或线程任务是否已经运行 (Check if a process is already running or if the thread task is already running)
        if (running) {
            // The prefix matches the one StderrCollector routes into pmError.
            cancel?.invoke("ProcessManager Error: Another process is already running.")
            return null // 提前返回 null
        }
        // 设置运行状态 (Set running state)
        running = true
        finished = false // 重置完成状态 (Reset completion status)

        // 出错时保留已获得的退出码 (Keeps an exit code already obtained when an error occurs)
        var exitCode: Int? = null
        try {
            // 使用 Kotlin 的 listOf 构建完整的命令列表 (Build complete command list using Kotlin's listOf)
            val commandArray = listOf(executablePath) + args

            // 配置 ProcessBuilder (Configure ProcessBuilder)
            val processBuilder = ProcessBuilder(commandArray)
            processBuilder.directory(this.workingDirectory)
            val processEnvironment = processBuilder.environment()
            processEnvironment.putAll(environment)

            // 启动进程 (Start process)
            process = processBuilder.start()
                ?: throw IOException("Failed to start process.")
            val runningProcess =
                process!!

            // 如果有输入要写入，处理 stdin (写入大数据会被阻塞)
            stdinInput?.let {
                try {
                    OutputStreamWriter(
                        runningProcess.outputStream,
                        StandardCharsets.UTF_8
                    ).use {
                        // Closing the writer gives the child EOF on stdin. The readers aren't
                        // started yet, so large input can block once the child's output pipes
                        // fill.
                        it.write(stdinInput)
                    }
                } catch (e: IOException) {
                    cancel?.invoke("ProcessManager Error: Failed to write stdin - ${e.message}")
                    runningProcess.destroy()
                    val code = runningProcess.waitFor() // 等待销毁 (Wait for destruction)
                    // finally still runs cleanup, but finished is not set.
                    return code // 返回退出码
                }
            }

            val currentProcess = runningProcess
            val fileName = File(executablePath).name

            // 创建并保存 Stdout 线程 （Create and save the Stdout thread）
            val stdoutTask = StreamReaderTask(this, currentProcess, listener, 0)
            val stdoutThreadInstance = Thread(stdoutTask)
            // For "/data/bin/tool" the threads are "tool-stdout-reader" and "tool-stderr-reader".
            stdoutThreadInstance.name = "$fileName-stdout-reader"
            stdoutThread = stdoutThreadInstance

            // 创建并保存 Stderr 线程 （Create and save the Stderr thread）
            val stderrTask = StreamReaderTask(this, currentProcess, cancel, 1)
            val stderrThreadInstance = Thread(stderrTask)
            stderrThreadInstance.name = "$fileName-stderr-reader"
            stderrThread = stderrThreadInstance

            // Both readers must drain before waitFor, or a child filling a pipe buffer would never
            // exit.
            stdoutThreadInstance.start()
            stderrThreadInstance.start()

            // manager 的核心，我们应该在最后等待进程结束
            exitCode = currentProcess.waitFor()

            // 进程结束后，尝试优雅地结束IO线程，限时尝试
            stdoutThread?.join(1000)
            stderrThread?.join(1000)
            // 最后检查线程是否还存活 (Final check if threads are still alive)
            val stdoutAlive = stdoutThread?.isAlive == true
            val stderrAlive = stderrThread?.isAlive == true
            if (stdoutAlive || stderrAlive) {
                // 线程仍存活时不做处理 (Threads still alive are left alone)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            cancel?.invoke("ProcessManager Error: ${e.message}")
            // destroyForcibly requires API 26; older releases only have destroy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                process?.let {
                    it.destroyForcibly()
                }
            } else {
                process?.destroy()
            }
        } finally {
            // 清理资源，重置状态
            cleanup()
        }
        finished = true // 标记完成 (Mark finished)
        return exitCode
    }

    // Ends the running process; execute then returns its exit code
    fun stop() {
        process?.destroy()
    }

    /**
     * Clearing running lets the next execute start; threads are dropped without being joined.
     */
    private fun cleanup() {
        running = false // 重置运行状态 (Reset running state)
        process = null // 切断对已销毁进程的引用 (Cut reference to destroyed process)
        stdoutThread = null
        stderrThread = null
    }
}
