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
        com.google.common.util.concurrent.w_2.N().start(inputText)
    } else {
        lifecycleScope.launch {
            // The plugin command runs on the IO dispatcher; the message is shown only after it
            // returns, back in the lifecycle scope.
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
            MainActivityUiHelper.showRemoteMessage(inputText)
        }
    }
    editText.isEnabled = true
}
