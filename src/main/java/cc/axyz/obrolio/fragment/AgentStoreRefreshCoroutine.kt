/*
 * Refreshes the agent store in two server round trips through registerDeviceSafely, each off the
 * main thread; the returned pair's first value is the success flag and its second is the text
 * shown in failure toasts. The first call only fetches the config, and local agents then take the
 * server's summaryMemory. The second call uploads every local agent with a file path. pendingNames
 * is read during the merge and then cleared, and refreshSucceeded is set only after the upload
 * succeeds.
 */
package cc.axyz.obrolio.fragment

import android.widget.Toast
import cc.axyz.obrolio.security.AuthClient
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.security.NoOpJsonConsumer
import cc.axyz.obrolio.ui.model.AgentData
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun AgentStoreFragment.refreshAgentStore() {
    // 刷新列表：从服务器拉取当前配置，与本地状态合并并重新上报
    val fetched = withContext(Dispatchers.IO) {
        AuthClient.registerDeviceSafely(DeviceConfig.activateCode, NoOpJsonConsumer)
    }
    // A false flag or a missing body both stop here, before any local state or pendingNames
    // changes.
    if (!fetched.first || fetched.second == null) {
        Toast.makeText(requireContext(), "刷新失败 ${fetched.second}", Toast.LENGTH_SHORT).show()
        return
    }
    val config = JSONObject(fetched.second!!)
    // 重建 agents Map：用服务器端的 summaryMemory 更新本地 agent
    val newAgents = LinkedHashMap<String, AgentData>()
    val agentsObj = config.optJSONObject("device_config")?.optJSONObject("agents")
    if (agentsObj != null) {
        // Only agents already held locally are walked, so server entries with no local match are
        // never added. Each agent is matched by its file name without extension, e.g. filePath
        // "/data/alice.json" looks up key "alice".
        for ((_, agent) in agentsByName) {
            var updated = agent
            val serverName = agent.filePath?.let { File(it).nameWithoutExtension }
            if (serverName != null) {
                val agentJson = agentsObj.optJSONObject(serverName)
                if (agentJson != null && !AgentStoreFragment.pendingNames.contains(agent.name)) {
                    val configJson = agentJson.optJSONObject("config")
                    // Agents listed in pendingNames keep their local memory. For the others, a
                    // missing config object or summaryMemory key sets memory to an empty string.
                    updated = agent.copy(memory = configJson?.optString("summaryMemory") ?: "")
                }
            }
            // The map is keyed by display name, so two agents with the same name collapse into
            // one, and the later one wins.
            newAgents[updated.name] = updated
        }
        // The map is replaced and pendingNames cleared only when the server sent an agents object.
        // Otherwise the upload below sends the unchanged local map.
        agentsByName.clear()
        agentsByName.putAll(newAgents)
        AgentStoreFragment.pendingNames.clear()
    }
    val uploadAgents = agentsByName.values.toList()
    val result = withContext(Dispatchers.IO) {
        AuthClient.registerDeviceSafely(DeviceConfig.activateCode) {
            val obj = JSONObject()
            for (agent in uploadAgents) {
                // Agents without a file path have no server key, so they are left out of the
                // upload.
                val serverName = agent.filePath?.let { File(it).nameWithoutExtension } ?: continue
                val agentJSON = JSONObject()
                agentJSON.put("name", agent.name)
                val configJSON = JSONObject()
                configJSON.put("prompt", agent.prompt)
                configJSON.put("summaryMemory", agent.memory)
                if (agent.voice != null) {
                    val ttsJSON = JSONObject()
                    val ttsACGNTTSJSON = JSONObject()
                    ttsACGNTTSJSON.put("voice_id", agent.voice.id)
                    ttsACGNTTSJSON.put("speed_factor", agent.voice.rate)
                    ttsACGNTTSJSON.put("pitch_factor", agent.voice.pitch)
                    ttsACGNTTSJSON.put("volume_change_dB", agent.voice.volume)
                    ttsACGNTTSJSON.put("to_lang", "auto")
                    // When an agent has no emotion, "0" is sent.
                    ttsACGNTTSJSON.put("emotion", agent.voice.emotion?.id ?: "0")
                    ttsJSON.put("TTS_ACGNTTS", ttsACGNTTSJSON)
                    configJSON.put("TTS", ttsJSON)
                }
                agentJSON.put("config", configJSON)
                obj.put(serverName, agentJSON)
            }
            // The lambda fills the request JSONObject it receives, giving the body the same
            // device_config.agents shape that was read above.
            it.put("device_config", JSONObject().put("agents", obj))
        }
    }
    if (result.first) {
        Toast.makeText(requireContext(), "刷新成功", Toast.LENGTH_SHORT).show()
        AgentStoreFragment.refreshSucceeded.set(true)
    } else {
        Toast.makeText(requireContext(), "刷新失败 ${result.second}", Toast.LENGTH_SHORT).show()
    }
}
