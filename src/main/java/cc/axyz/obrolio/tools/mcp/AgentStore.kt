package cc.axyz.obrolio.tools.mcp

import android.util.Log
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.ui.model.AgentData
import cc.axyz.obrolio.ui.model.McpServerItem
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * Local agents, one JSON file each under filesDir/Agents (beside their <id>.jpg avatars).
 * Reads and writes go through McpAgentRegistry, which keeps them by name.
 */
object AgentStore {
    private val gson = Gson()

    private fun agentDir(): File = File(ObroLioApplication.instance.get()!!.filesDir, "Agents")

    val agents: Map<String, AgentData>
        get() {
            if (McpAgentRegistry.agents.isEmpty()) listAgents()
            return McpAgentRegistry.agents
        }

    /**
     * The hub's servers by id. An empty registry is loaded from the hub first; when the hub is
     * not running the map stays empty.
     */
    val servers: Map<String, McpServerItem>
        get() {
            if (McpAgentRegistry.servers.isEmpty()) {
                try {
                    val list = runBlocking { McpSettings.instance.fetchServers() }
                    synchronized(McpAgentRegistry.servers) {
                        list.forEach { McpAgentRegistry.servers[it.id] = it }
                    }
                } catch (e: Exception) {
                    Log.e("AgentStore", "load servers", e)
                }
            }
            return McpAgentRegistry.servers
        }

    /**
     * Reads every agent file again, oldest first, and replaces the registry's agents.
     */
    fun listAgents(): List<AgentData> {
        val files = agentDir().listFiles { f -> f.isFile && f.name.endsWith(".json") } ?: emptyArray()
        val list = files.mapNotNull { file ->
            try {
                gson.fromJson(file.readText(), AgentData::class.java)?.copy(filePath = file.path)
            } catch (e: Exception) {
                Log.e("AgentStore", "read ${file.name}", e)
                null
            }
        }.sortedBy { it.createdTimestamp }
        synchronized(McpAgentRegistry.agents) {
            McpAgentRegistry.agents.clear()
            list.forEach { McpAgentRegistry.agents[it.name] = it }
        }
        return list
    }

    fun findAgent(name: String): AgentData? {
        if (McpAgentRegistry.agents.isEmpty()) listAgents()
        return McpAgentRegistry.findAgent(name)
    }

    /**
     * Writes the agent to its file; a new agent gets an id and a file named after it. The
     * registry and the tool bindings follow.
     */
    fun saveAgent(agent: AgentData) {
        val id = agent.id.ifEmpty { UUID.randomUUID().toString() }
        val file = agent.filePath?.let { File(it) } ?: File(agentDir(), "$id.json")
        file.parentFile?.mkdirs()
        val saved = agent.copy(
            id = id,
            filePath = file.path,
            createdTimestamp = if (agent.createdTimestamp == 0L) System.currentTimeMillis() else agent.createdTimestamp
        )
        file.writeText(gson.toJson(saved))
        synchronized(McpAgentRegistry.agents) {
            // A renamed agent must not stay listed under its old name.
            McpAgentRegistry.agents.values.removeAll { it.id == id }
            McpAgentRegistry.agents[saved.name] = saved
        }
        loadBindings()
    }

    /**
     * Rebuilds which agents use each server id from the agents' tools.
     */
    fun loadBindings() {
        val bindings = HashMap<String, MutableSet<String>>()
        agents.values.forEach { agent ->
            agent.tools.forEach { bindings.getOrPut(it) { LinkedHashSet() }.add(agent.name) }
        }
        synchronized(McpAgentRegistry.toolAgents) {
            McpAgentRegistry.toolAgents.clear()
            McpAgentRegistry.toolAgents.putAll(bindings)
        }
    }
}
