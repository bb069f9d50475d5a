/*
 * Gson-mapped settings for the mem_local_short memory type and the LLM model ID it uses.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a key missing from the JSON keeps its default value.
 */
@Keep
data class MemLocalShortDetail(
    // 内存类型
    @SerializedName("type")
    val type: String = "mem_local_short",
    // LLM模型ID
    @SerializedName("llm")
    val llm: String = "ChatGLMLLM"
)
