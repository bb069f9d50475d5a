package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 会话结束提示词
 */
@Keep
data class EndPromptConfig(
    @SerializedName("enable")
    val enable: Boolean = true,
    @SerializedName("prompt")
    val prompt: String = "请你以“时间过得真快”未来头，用富有感情、依依不舍的话来结束这场对话吧！\n",
)
