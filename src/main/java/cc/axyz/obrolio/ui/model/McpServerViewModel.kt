/*
 * Backs the MCP server screen: server and agent lists are exposed as state flows, and the last
 * fetched settings JSON is kept in config. Each user action runs its request on Dispatchers.IO,
 * then shows a short toast on the calling context. refresh rebuilds both lists and starts, once, a
 * one-second loop that reloads config and refreshes again. saveConfig and toggleServer read
 * config, so they only act after a load. In demo mode the constructor fills servers with mock
 * entries instead.
 */
package cc.axyz.obrolio.ui.model

import android.widget.Toast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.tools.mcp.AgentStore
import cc.axyz.obrolio.tools.mcp.McpAgentRegistry
import cc.axyz.obrolio.tools.mcp.McpSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import kotlin.jvm.internal.Ref

class McpServerViewModel(isDemo: Boolean = false) : ViewModel() {

    val servers = MutableStateFlow<List<McpServerItem>>(emptyList())
    val serversFlow = servers.asStateFlow()

    private val items = MutableStateFlow<List<AgentItem>>(emptyList())
    val itemsFlow = items.asStateFlow()

    var config: JSONObject? = null
    /**
     * Set by the first refresh call and never cleared here, so repeated refresh calls never start
     * a second polling loop.
     */
    private var pollingJob: Job? = null

    /**
     * Colors are given to demo servers by position, cycling through the five entries: server 7
     * gets index 7 % 5 = 2.
     */
    private val colors = listOf(
        0xFF7E57C2, 0xFF26A69A, 0xFFFFA726, 0xFF29B6F6, 0xFF66BB6A
    )

    init {
        // Demo data with placeholder servers and tools
        if (isDemo) {
            val mockServers = mutableListOf<McpServerData>()
            val mockStatus = mutableListOf<McpServerCurStatus>()
            // Eleven servers with six tools each, every one paired with a STARTING status at the
            // same index, so mockStatus[index] matches mockServers[index] below.
            repeat(11) { index ->
                val name = "test server $index"
                mockServers.add(
                    McpServerData(
                        index.toString(),
                        name,
                        tools = List(6) {
                            McpServerTool(it.toString(), "tool${it}")
                        })
                )
                mockStatus.add(
                    McpServerCurStatus(
                        index.toString(),
                        name,
                        ServerStatus.STARTING
                    )
                )
            }
            servers.value = mockServers.mapIndexed { index, it ->
                it.toMcpServerItem(
                    mockStatus[index].status,
                    colors[index % colors.size],
                    true
                )
            }
            viewModelScope.launch { StatusPollingLoop.poll(this, this@McpServerViewModel) }
        }
    }

    /**
     * Runs the delete on IO. The helper reports through Ref holders, whose values are copied out
     * before the toast, which shows the error on failure or the id on success.
     */
    suspend fun deleteServer(id: String) {
        var delSuccess = false
        var delError = ""
        withContext(Dispatchers.IO) {
            val success = Ref.BooleanRef()
            val message = Ref.ObjectRef<String>().apply { element = "" }
            deleteServerRequest(id, success, message)
            delSuccess = success.element
            delError = message.element
        }
        if (!delSuccess) {
            Toast.makeText(
                ObroLioApplication.instance.get(),
                "❌删除失败: $delError",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        Toast.makeText(
            ObroLioApplication.instance.get(),
            "$id 已删除🗑",
            Toast.LENGTH_SHORT
        )
            .show()
    }

    suspend fun loadConfig() {
        config = withContext(Dispatchers.IO) {
            McpSettingsFetcher.fetch()
        }
    }

    /**
     * Applies edited JSON text for one server. Only the first key under "mcpServers" is used, and
     * a missing or empty object returns silently. Malformed text makes the JSONObject constructor
     * throw to the caller.
     */
    suspend fun saveConfig(raw: String) {
        val fixed = JSONObject(raw)
        val key =
            fixed.optJSONObject("mcpServers")
                ?.keys()?.takeIf { it.hasNext() }?.next()
                ?: return

        val updateData =
            fixed.optJSONObject("mcpServers")
                ?.getJSONObject(key)
                ?: return

        // A key absent from config (a renamed server) returns without a toast.
        val current = config?.optJSONObject(key) ?: return
        // Carries the stored type over, replacing any type in the edited text. With config
        // {"fs":{"type":"stdio"}} and raw {"mcpServers":{"fs":{"command":"x"}}}, the request body
        // becomes {"name":"fs","config":{"command":"x","type":"stdio"}}.
        if (current.has("type")) {
            updateData.put(
                "type",
                current.optString("type")
            )
        }

        val lastData = JSONObject().apply {
            put("name", key)
            put("config", updateData)
        }

        var success = false
        var error = ""
        withContext(Dispatchers.IO) {
            ServerConfigUpdater.update(key, lastData) { ok, message ->
                success = ok
                error = message ?: ""
            }
        }
        if (success) {
            Toast.makeText(
                ObroLioApplication.instance.get(),
                "设置成功",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                ObroLioApplication.instance.get(),
                "设置失败: $error",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Both checks need config from loadConfig. Without it, or without an entry for id, a failure
     * toast is shown and no request is sent.
     */
    suspend fun toggleServer(id: String) {
        var success = false
        var error = ""
        if (config == null) {
            Toast.makeText(
                ObroLioApplication.instance.get(),
                "❌操作失败: 未获取到配置",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (!config!!.has(id)) {
            Toast.makeText(
                ObroLioApplication.instance.get(),
                "❌操作失败: 未找到配置",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // A missing "enabled" flag counts as enabled. now is the state before the toggle, so true
        // leads to the disabled message below.
        val now = config?.getJSONObject(id)?.optBoolean("enabled", true)
            ?: true
        withContext(Dispatchers.IO) {
            val ok = Ref.BooleanRef()
            val message = Ref.ObjectRef<String?>()
            serverToggleTask(id, now, ok, message)
            success = ok.element
            error = message.element ?: ""
        }
        if (!success) {
            Toast.makeText(
                ObroLioApplication.instance.get(),
                "❌操作失败: $error",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (now) {
            Toast.makeText(
                ObroLioApplication.instance.get(),
                "$id 已禁用🚫",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                ObroLioApplication.instance.get(),
                "$id 已启用✅",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The list rebuild runs in its own coroutine and returns at once. Agents from AgentStore start
     * unselected, while each server gets the agents bound to it through doRefresh.
     */
    fun refresh() {
        viewModelScope.launch {
            items.value = buildList {
                AgentStore.listAgents().forEach { agent ->
                    add(AgentItem(agent.name, agent.name, agent.iconUrl, isSelected = false))
                }
            }
            McpSettings.instance.fetchServers().map { s ->
                s.copy(addedToAgents = doRefresh(s))
            }.let {
                servers.value = it
            }
        }
        if (pollingJob == null) {
            // The loop's own refresh call finds pollingJob set, so it only rebuilds the lists. The
            // loop ends when viewModelScope is cancelled.
            pollingJob = viewModelScope.launch {
                while (isActive) {
                    loadConfig()
                    refresh()
                    delay(1000)
                }
            }
        }
    }

    /**
     * Returns the agents bound to a server id, marked selected. Bindings load only while
     * McpAgentRegistry.toolAgents is empty, so with no bindings at all they reload on every call.
     */
    private fun doRefresh(item: McpServerItem): List<AgentItem> {
        // Load the tool-to-agent bindings on first use
        if (McpAgentRegistry.toolAgents.isEmpty()) {
            AgentStore.loadBindings()
        }
        return buildList {
            (McpAgentRegistry.toolAgents[item.id]?.toList() ?: emptyList()).forEach {
                // Ids that AgentStore cannot resolve are skipped rather than failing the refresh.
                AgentStore.findAgent(it)?.let { agent ->
                    add(AgentItem(agent.name, agent.name, agent.iconUrl, isSelected = true))
                }
            }
        }
    }
}
