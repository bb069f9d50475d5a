package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * TTS 合成语音（文本转语音 Text To Speech）
 */
@Keep
data class TtsConfig(
    /**
     * Edge TTS
     */
    @SerializedName("EdgeTTS")
    val edgeTts: EdgeTtsDetail = EdgeTtsDetail(),
    /**
     * 豆包 TTS
     */
    @SerializedName("DoubaoTTS")
    val doubaoTts: DoubaoTtsDetail = DoubaoTtsDetail(),
    /**
     * 火山双流式 TTS
     */
    @SerializedName("HuoshanDoubleStreamTTS")
    val huoshanDoubleStreamTts: HuoshanDoubleStreamTtsDetail = HuoshanDoubleStreamTtsDetail(),
    /**
     * 硅基流动
     */
    @SerializedName("CosyVoiceSiliconflow")
    val cosyVoiceSiliconflow: CosyVoiceSiliconflowDetail = CosyVoiceSiliconflowDetail(),
    /**
     * 扣子 TTS
     */
    @SerializedName("CozeCnTTS")
    val cozeCnTts: CozeCnTtsDetail = CozeCnTtsDetail(),
    /**
     * 火山网关 TTS
     */
    @SerializedName("VolcesAiGatewayTTS")
    val volcesAiGatewayTts: VolcesAiGatewayTtsDetail = VolcesAiGatewayTtsDetail(),
    /**
     * fish_speech TTS
     */
    @SerializedName("FishSpeech")
    val fishSpeech: FishSpeechDetail = FishSpeechDetail(),
    /**
     * GPT-SOVITS v2 TTS
     */
    @SerializedName("GPT_SOVITS_V2")
    val gptSovitsV2: GptSovitsV2Detail = GptSovitsV2Detail(),
    /**
     * GPT-SOVITS v3 TTS
     */
    @SerializedName("GPT_SOVITS_V3")
    val gptSovitsV3: GptSovitsV3Detail = GptSovitsV3Detail(),
    /**
     * Minimax TTS
     */
    @SerializedName("MinimaxTTS")
    val minimaxTts: MinimaxTtsDetail = MinimaxTtsDetail(),
    /**
     * 阿里云 TTS
     */
    @SerializedName("AliyunTTS")
    val aliyunTts: AliyunTtsDetail = AliyunTtsDetail(),
    /**
     * 腾讯云 TTS
     */
    @SerializedName("TencentTTS")
    val tencentTts: TencentTtsDetail = TencentTtsDetail(),
    /**
     * 302AI TTS
     */
    @SerializedName("TTS302AI")
    val tts302ai: Tts302aiDetail = Tts302aiDetail(),
    /**
     * 机智云 TTS
     */
    @SerializedName("GizwitsTTS")
    val gizwitsTts: GizwitsTtsDetail = GizwitsTtsDetail(),
    /**
     * ACGN TTS
     */
    @SerializedName("ACGNTTS")
    val acgnTts: AcgnTtsDetail = AcgnTtsDetail(),
    /**
     * OpenAI TTS
     */
    @SerializedName("OpenAITTS")
    val openAiTts: OpenAiTtsDetail = OpenAiTtsDetail(),
    /**
     * CustomTTS
     */
    @SerializedName("CustomTTS")
    val customTts: CustomTtsDetail = CustomTtsDetail(),
)
