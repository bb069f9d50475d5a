/*
 * Gson-mapped settings for the mem0ai memory type, read from the type and api_key keys.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Mem0aiDetail(
    // 内存类型
    @SerializedName("type")
    val type: String = "mem0ai",
    // mem0ai接口api key
    @SerializedName("api_key")
    val apiKey: String = "你的mem0ai api key"
)
