package cc.axyz.obrolio.tools.mcp

import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.plugin.util.ProotLauncher

/**
 * Runs the local agent app (the plugin global_agent_app, which takes the typed messages of a local
 * agent) under proot and watches it. The app itself reports "ready" over RPC (Message.setState);
 * when the process cannot start or ends, the load tagged uuid is reported failed with its stderr.
 */
class PluginMonitorJob(private val uuid: String) {

    fun run() {
        val context = ObroLioApplication.instance.get() ?: return
        val errors = StringBuilder()
        val launcher = ProotLauncher(
            context = context,
            cmd = listOf("ash", "/sbin/plugin_manage.sh", "global_agent_app", "start"),
            rootfs = "alpine/rootfs",
            workDir = "/plugins/global_agent_app",
            stdoutHandler = { },
            stderrHandler = { errors.appendLine(it) }
        )
        AgentState.launcher = launcher
        val exitCode = launcher.run()
        AgentState.ready = false
        AgentState.callback?.invoke(uuid, false, errors.toString().trim().ifEmpty { "exit $exitCode" })
    }
}
