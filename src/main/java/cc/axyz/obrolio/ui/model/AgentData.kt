/*
 * Holds one agent's settings as a Gson-mapped record, with each field tied to its JSON key by
 * @SerializedName so that renaming a property does not change the stored format.
 */
package cc.axyz.obrolio.ui.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Gson builds this class without calling its constructor, so the Kotlin defaults do not apply to
 * keys missing from the JSON.
 */
@Keep
data class AgentData(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("prompt") val prompt: String = "",
    @SerializedName("iconUrl") val iconUrl: String? = null,
    @SerializedName("memory") val memory: String? = "",
    @SerializedName("voice") val voice: AgentVoice? = null,
    @SerializedName("toolsBuildIn") val toolsBuildIn: List<String> = emptyList(),
    @SerializedName("tools") val tools: List<String> = emptyList(),
    @SerializedName("filePath") val filePath: String? = null,
    @SerializedName("createdTimestamp") val createdTimestamp: Long = 0
)
