/*
 * Describes the language-model part of a configuration as a Gson-mapped JSON object, with one
 * nested detail object per provider under its own JSON key. The values are read-only, and each
 * provider entry falls back to a default instance of its detail class.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LlmConfig(
    @SerializedName("AliLLM") val aliLlm: AliLlmDetail = AliLlmDetail(),
    @SerializedName("AliAppLLM") val aliAppLlm: AliAppLlmDetail = AliAppLlmDetail(),
    @SerializedName("DoubaoLLM") val doubaoLlm: DoubaoLlmDetail = DoubaoLlmDetail(),
    @SerializedName("DeepSeekLLM") val deepSeekLlm: DeepSeekLlmDetail = DeepSeekLlmDetail(),
    @SerializedName("ChatGLMLLM") val chatGlmLlm: ChatGlmLlmDetail = ChatGlmLlmDetail(),
    @SerializedName("OllamaLLM") val ollamaLlm: OllamaLlmDetail = OllamaLlmDetail(),
    @SerializedName("DifyLLM") val difyLlm: DifyLlmDetail = DifyLlmDetail(),
    @SerializedName("GeminiLLM") val geminiLlm: GeminiLlmDetail = GeminiLlmDetail(),
    @SerializedName("CozeLLM") val cozeLlm: CozeLlmDetail = CozeLlmDetail(),
    @SerializedName("VolcesAiGatewayLLM") val volcesAiGatewayLlm: VolcesAiGatewayLlmDetail = VolcesAiGatewayLlmDetail(),
    @SerializedName("LMStudioLLM") val lmStudioLlm: LmStudioLlmDetail = LmStudioLlmDetail(),
    @SerializedName("HomeAssistant") val homeAssistantLlm: HomeAssistantLlmDetail = HomeAssistantLlmDetail(),
    @SerializedName("FastgptLLM") val fastgptLlm: FastgptLlmDetail = FastgptLlmDetail(),
    @SerializedName("XinferenceLLM") val xinferenceLlm: XinferenceLlmDetail = XinferenceLlmDetail(),
    @SerializedName("XinferenceSmallLLM") val xinferenceSmallLlm: XinferenceSmallLlmDetail = XinferenceSmallLlmDetail(),
)
