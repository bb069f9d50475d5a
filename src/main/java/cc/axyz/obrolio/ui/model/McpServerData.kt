package cc.axyz.obrolio.ui.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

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
