package cc.axyz.obrolio.ui.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import cc.axyz.obrolio.ui.screens.ToolsItem

/**
 * MCP server data.
 */
@Keep
data class McpServerData(
    @SerializedName("id") val id: String,
    @SerializedName("serverId") val serverId: String,
    @SerializedName("name") val name: String = serverId,
    @SerializedName("description") val description: String = name,
    @SerializedName("iconUrl") val iconUrl: String? = null,
    @SerializedName("config") val config: String? = null,
    @SerializedName("isBuiltIn") val isBuiltIn: Boolean = false,
    @SerializedName("tools") val tools: List<McpServerTool> = emptyList(),
    @SerializedName("filePath") var filePath: String? = null,
)

/**
 * The list row for this server; the initial is its first character, uppercased.
 */
fun McpServerData.toMcpServerItem(status: ServerStatus, color: Long, enabled: Boolean) = McpServerItem(
    id, name[0].toString().uppercase(), name, tools.map { ToolsItem(it.id, it.name, it.description) },
    emptyList(), status, color, enabled
)
