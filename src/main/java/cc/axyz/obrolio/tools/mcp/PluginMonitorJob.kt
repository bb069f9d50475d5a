package cc.axyz.obrolio.tools.mcp

import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.plugin.util.ProotLauncher
import cc.axyz.obrolio.rpc.LazyHolder
import cc.axyz.obrolio.rpc.PluginRpcClient
import kotlinx.coroutines.delay

/**
 * Runs the local agent app (the plugin global_agent_app, which takes the typed messages of a local
 * agent) under proot and watches it. The app itself reports "ready" over RPC (Message.setState);
 * when the process cannot start or ends, the load tagged uuid is reported failed with its stderr.
 */
class PluginMonitorJob(private val uuid: String) {

    suspend fun run() {
        val context = ObroLioApplication.instance.get() ?: return
        // As for a plugin run (runProotLoop): the first touch starts the JSON-RPC server and the
        // plugin socket server; the agent app is started once both listen, with their ports.
        while (LazyHolder.instance.boundPort == 0 || PluginRpcClient.sharedInstance.counter == 0) {
            delay(200)
        }
        val errors = StringBuilder()
        val launcher = ProotLauncher(
            context = context,
            cmd = listOf("ash", "/sbin/plugin_manage.sh", "global_agent_app", "start"),
            rootfs = "alpine/rootfs",
            workDir = "/plugins/global_agent_app",
            env = listOf(
                "RPC_PORT=${LazyHolder.instance.boundPort}",
                "RPC_HOST=127.0.0.1",
                "THING_PORT=${PluginRpcClient.sharedInstance.counter}",
                "THING_HOST=127.0.0.1",
            ),
            stdoutHandler = { },
            stderrHandler = { errors.appendLine(it) }
        )
        AgentState.launcher = launcher
        val exitCode = launcher.run()
        AgentState.ready = false
        AgentState.callback?.invoke(uuid, false, errors.toString().trim().ifEmpty { "exit $exitCode" })
    }
}
