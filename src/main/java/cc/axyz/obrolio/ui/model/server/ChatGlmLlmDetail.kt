package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * ChatGLM大语言模型（LLM）服务的配置信息数据类
 *
 * @property type 服务类型标识，默认为"openai"
 * @property modelName 使用的模型名称，默认为"glm-4-flash"
 * @property url ChatGLM服务的API访问地址
 * @property apiKey 访问ChatGLM服务所需的API密钥
 */
@Keep
data class ChatGlmLlmDetail(
    @SerializedName("type")
    val type: String = "openai",
    @SerializedName("model_name")
    val modelName: String = "glm-4-flash",
    @SerializedName("url")
    val url: String = "https://open.bigmodel.cn/api/paas/v4/",
    @SerializedName("api_key")
    val apiKey: String = "你的chat-glm web key"
)
