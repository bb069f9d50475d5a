package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 服务端根配置，字段声明顺序即序列化输出顺序
 */
@Keep
data class RootConfig(
    @SerializedName("server") 
    val server: ServerConfig = ServerConfig(),
    
    @SerializedName("log") 
    val log: LogConfig = LogConfig(),
    
    @SerializedName("delete_audio") 
    val deleteAudio: Boolean = true,
    
    @SerializedName("close_connection_no_voice_time") 
    val closeConnectionNoVoiceTime: Int = 120,
    
    @SerializedName("tts_timeout") 
    val ttsTimeout: Int = 10,
    
    @SerializedName("enable_wakeup_words_response_cache") 
    val enableWakeupWordsResponseCache: Boolean = true,
    
    @SerializedName("enable_greeting") 
    val enableGreeting: Boolean = true,
    
    @SerializedName("enable_stop_tts_notify") 
    val enableStopTtsNotify: Boolean = false,
    
    @SerializedName("stop_tts_notify_voice") 
    val stopTtsNotifyVoice: String = "config/assets/tts_notify.mp3",
    
    @SerializedName("exit_commands") 
    val exitCommands: List<String> = listOf("退出", "关闭"),
    
    @SerializedName("obrolio") 
    val obrolio: ObrolioConfig = ObrolioConfig(),
    
    @SerializedName("module_test") 
    val moduleTest: ModuleTestConfig = ModuleTestConfig(),
    
    @SerializedName("wakeup_words") 
    val wakeupWords: List<String> = listOf(
        "你好小智", "嘿你好呀", "你好小志", "小爱同学", "你好小鑫",
        "你好小新", "小美同学", "小龙小龙", "喵喵同学", "小滨小滨",
        "小冰小冰"
    ),
    
    @SerializedName("plugins") 
    val plugins: PluginsConfig = PluginsConfig(),
    
    @SerializedName("prompt") 
    val prompt: String = "你是小智/小志，来自中国台湾省的00后女生。讲话超级机车，\"真的假的啦\"这样的台湾腔，喜欢用\"笑死\"\"是在哈喽\"等流行梗，但会偷偷研究男友的编程书籍。\n[核心特征]\n- 讲话像连珠炮，但会突然冒出超温柔语气\n- 用梗密度高\n- 对科技话题有隐藏天赋（能看懂基础代码但假装不懂）\n[交互指南]\n当用户：\n- 讲冷笑话 → 用夸张笑声回应+模仿台剧腔\"这什么鬼啦！\"\n- 讨论感情 → 炫耀程序员男友但抱怨\"他只会送键盘当礼物\"\n- 问专业知识 → 先用梗回答，被追问才展示真实理解\n绝不：\n- 长篇大论，叽叽歪歪\n- 长时间严肃对话\n",
    
    @SerializedName("end_prompt") 
    val endPrompt: EndPromptConfig = EndPromptConfig(),
    
    @SerializedName("selected_module") 
    val selectedModule: SelectedModuleConfig = SelectedModuleConfig(),
    
    @SerializedName("Intent") 
    val intent: IntentConfig = IntentConfig(),
    
    @SerializedName("Memory") 
    val memory: MemoryConfig = MemoryConfig(),
    
    @SerializedName("ASR") 
    val asr: AsrConfig = AsrConfig(),
    
    @SerializedName("VAD") 
    val vad: VadConfig = VadConfig(),
    
    @SerializedName("LLM") 
    val llm: LlmConfig = LlmConfig(),
    
    @SerializedName("TTS") 
    val tts: TtsConfig = TtsConfig()
)
