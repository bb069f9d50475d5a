package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 内存配置详情
 */
@Keep
data class MemoryConfig(
    @SerializedName("mem0ai")
    val mem0ai: Mem0aiDetail = Mem0aiDetail(),
    @SerializedName("nomem")
    val noMem: NoMemDetail = NoMemDetail(),
    @SerializedName("mem_local_short")
    val memLocalShort: MemLocalShortDetail = MemLocalShortDetail()
)
