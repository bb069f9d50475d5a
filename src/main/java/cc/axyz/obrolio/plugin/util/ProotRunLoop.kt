/*
 * Relaunches a plugin under proot for as long as the scope is active. It polls once a second until
 * the RPC client's counter and the bound port are both nonzero. It then writes them into env and
 * runs proot with the rootfs arguments, env and command; when a run returns, the loop starts
 * another with the current ports.
 */
package cc.axyz.obrolio.plugin.util

import cc.axyz.obrolio.rpc.LazyHolder
import cc.axyz.obrolio.rpc.PluginRpcClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 在 proot 环境中运行插件进程（带监控和重试）
 */
suspend fun PluginRunner.runProotLoop(
    scope: CoroutineScope,
    env: Array<String>,
    rootfsCmd: List<String>,
    cmd: Array<String>,
) {
    while (scope.isActive) {
        // wait until both ports have been assigned
        if (PluginRpcClient.sharedInstance.counter == 0 ||
            LazyHolder.instance.boundPort == 0
        ) {
            delay(1000)
            continue
        }

        // env needs at least three entries; slots 0 and 2 are overwritten on each pass, and slot 1
        // stays as given.
        env[0] = "RPC_PORT=${LazyHolder.instance.boundPort}"
        env[2] = "THING_PORT=${PluginRpcClient.sharedInstance.counter}"
        // process output is not consumed
        proot?.runProcess(
            "${context.applicationInfo.nativeLibraryDir}/libproot.so",
            rootfsCmd + env + cmd,
            { _ -> },
            { _ -> },
            printDebug = true,
        )
    }
}
