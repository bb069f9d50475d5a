/*
 * Holds the server settings screen's state: the parsed root config, the raw YAML text read from
 * the PRoot data directory, and live log lines. Each edit builds a new immutable config with copy
 * and stores it through setConfig, so Compose readers see the change. The init block reads the
 * YAML once and starts an IO coroutine that copies new LogRingBuffer lines into logLines until
 * viewModelScope is cancelled.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.tools.LogRingBuffer
import cc.axyz.obrolio.tools.RootConfigLoader
import cc.axyz.obrolio.ui.screens.server.AnsiParser
import cc.axyz.obrolio.ui.screens.server.LogMessage
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import org.json.JSONObject

class ServerConfigViewModel : ViewModel() {
    /**
     * Loaded once when the view model is built; later changes only go through setConfig, which
     * swaps the whole value.
     */
    private val config = mutableStateOf(RootConfigLoader.loadConfig())
    fun getConfig(): RootConfig = config.value
    fun setConfig(value: RootConfig) { config.value = value }

    // 原始 .config.yaml 文本
    val yamlText = mutableStateOf("")
    // Custom Settings edits the same text it shows, so the edited config is yamlText itself.
    val customConfig: String get() = yamlText.value
    fun updateCustomConfig(value: String) { yamlText.value = value }

    // 实时日志行（从 LogRingBuffer 轮询）
    val logLines = mutableStateListOf<LogMessage>()

    fun updateLlmField(value: Any, llmKey: String, key: String) {
        // Round-trips llm through Gson into a JSONObject so a field can be set by its serialized
        // name, e.g. llmKey "AliLLM", key "max_tokens".
        val currentLlm = JSONObject(Gson().toJson(getConfig().llm))
        // An unknown llmKey or key changes nothing, but the config is still rebuilt and stored.
        if (currentLlm.has(llmKey) && currentLlm.getJSONObject(llmKey).has(key)) {
            // Int fields (max_tokens, top_k, AliLLM's frequency_penalty) take the slider's or the
            // number field's Float rounded: Gson refuses a fraction for an Int, so the edit crashed.
            val old = currentLlm.getJSONObject(llmKey).get(key)
            // E.g. old max_tokens 512 and a Float 300.6 store 301; a Float for a decimal field is
            // stored unchanged.
            currentLlm.getJSONObject(llmKey).put(key, if (old is Int && value is Float) value.roundToInt() else value)
        }
        val updatedRoot = getConfig().copy(llm = Gson().fromJson(currentLlm.toString(), LlmConfig::class.java))
        setConfig(updatedRoot)
    }

    fun updatePlugins(data: PluginsConfig) {
        setConfig(getConfig().copy(plugins = data))
    }

    fun updatePrompt(value: String) = setConfig(getConfig().copy(prompt = value))

    // ServerConfig and AuthConfig are immutable, so each edit rebuilds server with copy.
    private fun updateServer(block: (ServerConfig) -> ServerConfig) =
        setConfig(getConfig().copy(server = block(getConfig().server)))

    /**
     * Edits a mutable copy of the token list; index must lie within the list, or the list access
     * throws.
     */
    private fun updateTokens(block: (MutableList<AuthToken>) -> Unit) = updateServer {
        it.copy(auth = it.auth.copy(tokens = it.auth.tokens.toMutableList().apply(block)))
    }

    fun updateServerIp(value: String) = updateServer { it.copy(ip = value) }

    // Text that is not a number leaves the port unchanged.
    fun updateServerPort(value: String) {
        value.toIntOrNull()?.let { port -> updateServer { it.copy(port = port) } }
    }

    fun updateServerWebsocket(value: String) = updateServer { it.copy(websocket = value) }

    fun updateAuthEnabled(value: Boolean) = updateServer { it.copy(auth = it.auth.copy(enabled = value)) }

    fun updateToken(index: Int, value: String) = updateTokens { it[index] = it[index].copy(token = value) }

    fun updateTokenName(index: Int, value: String) = updateTokens { it[index] = it[index].copy(name = value) }

    fun removeToken(index: Int) = updateTokens { it.removeAt(index) }

    fun addToken() = updateTokens { it.add(AuthToken()) }

    init {
        // 读取 PRoot 中的 .config.yaml
        val app = ObroLioApplication.instance.get()
        if (app != null) {
            // If the application instance is gone or this file does not exist, yamlText stays
            // empty.
            val cfgFile = File(app.filesDir, "proot/obrolio-esp32-server/opt/obrolio-esp32-server/data/.config.yaml")
            if (cfgFile.exists()) {
                yamlText.value = cfgFile.readText(Charsets.UTF_8)
            }
        }

        // 轮询 LogRingBuffer，无新内容时等待 200ms
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // -1 marks the first pass, which starts at the slot after writeIndex so all 256
                // slots are replayed oldest first; later passes resume at the previous writeIndex.
                var readPosition = -1
                var lineId = 0
                while (isActive) {
                    val writeIndex = LogRingBuffer.writeIndex
                    var index = if (readPosition < 0) (writeIndex + 1) % 256 else readPosition % 256
                    while (index != writeIndex) {
                        val line = LogRingBuffer.lines[index]
                        // Slots never written are null and are skipped without using an id.
                        if (line != null) {
                            logLines.add(LogMessage(id = lineId++, rawText = line, annotatedString = AnsiParser.parseAnsi(line)))
                        }
                        index = (index + 1) % 256
                    }
                    // Waits only when writeIndex has not moved since the last pass; e.g.
                    // readPosition 250 and writeIndex 3 reads slots 250 to 255 and 0 to 2 with no
                    // wait.
                    if (writeIndex == readPosition) {
                        delay(200)
                    }
                    readPosition = writeIndex
                }
            }
        }
    }
}
