package cc.obrolio

import androidx.lifecycle.lifecycleScope
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.rpc.model.Message
import cc.axyz.obrolio.tools.mcp.McpAgentRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Sends the typed text to the voice session, or to the global agent app
// when the current agent is registered as an MCP agent.
suspend fun MainActivity.sendMessageCoroutine() {
    editText.isEnabled = false
    inputText = editText.text.toString()
    // Agents missing from the MCP registry get the text through onListeningStop; registered agents
    // get it through the plugin command.
    if (McpAgentRegistry.findAgent(Message.currentAgentName) == null) {
        com.google.common.util.concurrent.w_2.voiceController().start(inputText)
    } else {
        lifecycleScope.launch {
            // The message and its empty reply row are shown first: the agent app's answer, appended
            // to the last reply row, can come before the command returns. The command runs on IO.
            MainActivityUiHelper.showRemoteMessage(inputText)
            withContext(Dispatchers.IO) {
                PluginRegistry.invokeCommand(JSONObject().apply {
                    put("name", "global_agent_app")
                    put("method", "send_user_message")
                    put(
                        "parameters",
                        JSONObject().apply {
                            put("original_input", inputText)
                        })
                })
            }
        }
    }
    editText.isEnabled = true
}
