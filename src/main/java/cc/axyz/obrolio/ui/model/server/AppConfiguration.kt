/*
 * Holds the app's default server configuration as one data class. The selectedLLM, selectedASR and
 * selectedTTS strings name an entry by its key in llmProviders, asrProviders and
 * ttsConfigurationData: "ChatGLMLLM", "SherpaASR" and "EdgeTTS" are each keys in those maps.
 * Nothing here checks that a selected name exists in its map, so renaming or removing an entry
 * means updating the matching default too. LLM entries use named LLMProviderConfig fields, while
 * ASR and TTS entries hold ordered lists of ConfigItem name/value pairs whose values mix strings,
 * numbers, booleans and lists.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

@Keep
data class AppConfiguration(
    var server: ServerConfig = ServerConfig(),
    var selectedLLM: String = "ChatGLMLLM",
    var selectedASR: String = "SherpaASR",
    var selectedTTS: String = "EdgeTTS",
    val llmProviders: Map<String, LLMProviderConfig> = mapOf(
        "AliLLM" to LLMProviderConfig(
            type = "openai",
            apiKey = "你的deepseek web key",
            model = "qwen-turbo",
            baseUrl = "https://dashscope.aliyuncs.com/compatible-mode/v1",
            temperature = 0.7f,
            maxTokens = 500,
            topP = 1.0f,
            topK = 50,
            frequencyPenalty = 0.0f,
        ),
        "AliAppLLM" to LLMProviderConfig(
            type = "AliBL",
            apiKey = "你的api_key",
            baseUrl = "https://dashscope.aliyuncs.com/compatible-mode/v1",
            appId = "你的app_id",
            isNocozeLink = true,
            memoryId = null
        ),
        "DoubaoLLM" to LLMProviderConfig(
            type = "openai",
            apiKey = "你的doubao web key",
            model = "doubao-1-5-pro-32k-250115",
            baseUrl = "https://ark.cn-beijing.volces.com/api/v3",
        ),
        "DeepSeekLLM" to LLMProviderConfig(
            type = "openai",
            apiKey = "你的deepseek web key",
            model = "deepseek-chat",
            url = "https://api.deepseek.com",
        ),
        "ChatGLMLLM" to LLMProviderConfig(
            type = "openai",
            apiKey = "你的chat-glm web key",
            model = "glm-4-flash",
            url = "https://open.bigmodel.cn/api/paas/v4/",
        ),
        "OllamaLLM" to LLMProviderConfig(
            type = "ollama",
            model = "qwen2.5",
            baseUrl = "http://localhost:11434",
        ),
        "DifyLLM" to LLMProviderConfig(
            type = "dify",
            mode = "chat-messages",
            apiKey = "你的DifyLLM web key",
            baseUrl = "https://api.dify.ai/v1",
        ),
        "GeminiLLM" to LLMProviderConfig(
            type = "gemini",
            apiKey = "你的gemini web key",
            model = "gemini-2.0-flash",
            httpProxy = "",
            httpsProxy = "",
        ),
        "CozeLLM" to LLMProviderConfig(
            type = "coze",
            botId = "你的bot_id",
            userId = "你的user_id",
            personalAccessToken = "你的coze个人令牌",
        ),
        "VolcesAiGatewayLLM" to LLMProviderConfig(
            type = "openai",
            apiKey = "你的网关访问密钥",
            model = "doubao-pro-32k-functioncall",
            baseUrl = "https://ai-gateway.vei.volces.com/v1",
        ),
        "LMStudioLLM" to LLMProviderConfig(
            type = "openai",
            apiKey = "lm-studio",
            model = "deepseek-r1-distill-llama-8b@q4_k_m",
            url = "http://localhost:1234/v1",
        ),
        "HomeAssistant" to LLMProviderConfig(
            type = "homeassistant",
            apiKey = "你的home assistant api访问令牌",
            baseUrl = "http://homeassistant.local:8123",
            agentId = "conversation.chatgpt"
        ),
        "FastgptLLM" to LLMProviderConfig(
            type = "fastgpt",
            apiKey = "你的fastgpt密钥",
            baseUrl = "https://host/api/v1",
            variables = mapOf("k" to "v","k2" to "v2"),
        ),
        "XinferenceLLM" to LLMProviderConfig(
            type = "xinference",
            model = "qwen2.5:72b-AWQ",
            baseUrl = "http://localhost:9997",
        ),
        "XinferenceSmallLLM" to LLMProviderConfig(
            type = "xinference",
            model = "qwen2.5:3b-AWQ",
            baseUrl = "http://localhost:9997",
        )
    ),
    val asrProviders: Map<String, AsrProviderConfig> = mapOf(
        "FunASR" to AsrProviderConfig(
            type = "fun_local",
            config = mutableListOf(
                ConfigItem("model_dir", "models/SenseVoiceSmall"),
                ConfigItem("output_dir", "tmp/"),
            )
        ),
        "FunASRServer" to AsrProviderConfig(
            type = "fun_server",
            config = mutableListOf(
                ConfigItem("host", "127.0.0.1"),
                ConfigItem("port", 10096),
                ConfigItem("isSsl", true),
                ConfigItem("apiKey", ""),
                ConfigItem("outputDir", "tmp/")
            )
        ),
        "SherpaASR" to AsrProviderConfig(
            type = "sherpa_onnx_local",
            config = mutableListOf(
                ConfigItem(
                    "modelDir",
                    "models/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17"
                ),
                ConfigItem("outputDir", "tmp/")
            )
        ),
        "DoubaoASR" to AsrProviderConfig(
            type = "doubao",
            config = mutableListOf(
                ConfigItem("appid", "你的火山引擎语音合成服务appid"),
                ConfigItem("access_token", "你的火山引擎语音合成服务access_token"),
                ConfigItem("cluster", "volcengine_input_common"),
                ConfigItem("boosting_table_name", ""),
                ConfigItem("correct_table_name", ""),
                ConfigItem("outputDir", "tmp/")
            )
        ),
        "TencentASR" to AsrProviderConfig(
            type = "tencent",
            config = mutableListOf(
                ConfigItem("appid", "你的腾讯语音合成服务appid"),
                ConfigItem("secret_id", "你的腾讯语音合成服务secret_id"),
                ConfigItem("secret_key", "你的腾讯语音合成服务secret_key"),
                ConfigItem("outputDir", "tmp/")
            )
        ),
        "AliyunASR" to AsrProviderConfig(
            type = "aliyun",
            config = mutableListOf(
                ConfigItem("appkey", "你的阿里云智能语音交互服务项目Appkey"),
                ConfigItem("token", "你的阿里云智能语音交互服务AccessToken"),
                ConfigItem("access_key_id", "你的阿里云账号access_key_id"),
                ConfigItem("access_key_secret", "你的阿里云账号access_key_secret"),
                ConfigItem("outputDir", "tmp/")
            )
        ),
        "BaiduASR" to AsrProviderConfig(
            type = "baidu",
            config = mutableListOf(
                ConfigItem("app_id", "你的百度语音技术AppID"),
                ConfigItem("apiKey", "你的百度语音技术APIKey"),
                ConfigItem("secret_key", "你的百度语音技术SecretKey"),
                ConfigItem("dev_pid", 1537),
                ConfigItem("outputDir", "tmp/")
            ),
        )
    ),
    /**
     * tts配置
     */
    val ttsConfigurationData: Map<String, TtsProviderConfig> = mapOf(
        "EdgeTTS" to TtsProviderConfig(
            name = "EdgeTTS",
            mutableListOf(
                ConfigItem("type", "edge"),
                ConfigItem("voice", "zh-CN-XiaoxiaoNeural"),
                ConfigItem("output_dir", "tmp/"),
            )
        ),
        "DoubaoTTS" to TtsProviderConfig(
            "DoubaoTTS",
            mutableListOf(
                ConfigItem("type", "doubao"),
                ConfigItem("api_url", "https://openspeech.bytedance.com/api/v1/tts"),
                ConfigItem("voice", "BV001_streaming"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("authorization", "Bearer;"),
                ConfigItem("appid", "你的火山引擎语音合成服务appid"),
                ConfigItem("access_token", "你的火山引擎语音合成服务access_token"),
                ConfigItem("cluster", "volcano_tts"),
                ConfigItem("speed_ratio", 1.0),
                ConfigItem("volume_ratio", 1.0),
                ConfigItem("pitch_ratio", 1.0)
            )
        ),
        // 火山双流式TTS
        "HuoshanDoubleStreamTTS" to TtsProviderConfig(
            name = "HuoshanDoubleStreamTTS",
            mutableListOf(
                ConfigItem("type", "huoshan_double_stream"),
                ConfigItem("ws_url", "wss://openspeech.bytedance.com/api/v3/tts/bidirection"),
                ConfigItem("appid", "你的火山引擎语音合成服务appid"),
                ConfigItem("access_token", "你的火山引擎语音合成服务access_token"),
                ConfigItem("resource_id", "volc.service_type.10029"),
                ConfigItem("speaker", "zh_female_wanwanxiaohe_moon_bigtts"),
            )
        ),
        //硅基流动
        "CosyVoiceSiliconflow" to TtsProviderConfig(
            name = "CosyVoiceSiliconflow",
            mutableListOf(
                ConfigItem("type", "siliconflow"),
                ConfigItem("model", "FunAudioLLM/CosyVoice2-0.5B"),
                ConfigItem("voice", "FunAudioLLM/CosyVoice2-0.5B:alex"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("access_token", "你的硅基流动API密钥"),
                ConfigItem("response_format", "wav"),
            )
        ),
        //coze
        "CozeCnTTS" to TtsProviderConfig(
            "CozeCnTTS", mutableListOf(
                ConfigItem("type", "cozecn"),
                ConfigItem("voice", "7426720361733046281"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("access_token", "你的coze web key"),
                ConfigItem("response_format", "wav")
            )
        ),
        // VolcesAiGatewayTTS
        "VolcesAiGatewayTTS" to TtsProviderConfig(
            "VolcesAiGatewayTTS",
            mutableListOf(
                ConfigItem("type", "openai"),
                ConfigItem("api_key", "你的网关访问密钥"),
                ConfigItem("api_url", "https://ai-gateway.vei.volces.com/v1/audio/speech"),
                ConfigItem("model", "doubao-tts"),
                ConfigItem("voice", "zh_male_shaonianzixin_moon_bigtts"),
                ConfigItem("speed", 1),
                ConfigItem("output_dir", "tmp/"),
            )
        ),
        "FishSpeech" to TtsProviderConfig(
            name = "FishSpeech",
            mutableListOf(
                ConfigItem("type", "fishspeech"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("response_format", "wav"),
                ConfigItem("reference_id", "null"),
                ConfigItem("reference_audio", listOf("config/assets/wakeup_words.wav")),
                ConfigItem(
                    "reference_text",
                    listOf("哈喽啊，我是小智啦，声音好听的台湾女孩一枚，超开心认识你耶，最近在忙啥，别忘了给我来点有趣的料哦，我超爱听八卦的啦")
                ),
                ConfigItem("normalize", true),
                ConfigItem("max_new_tokens", 1024),
                ConfigItem("chunk_length", 200),
                ConfigItem("top_p", 0.7),
                ConfigItem("repetition_penalty", 1.2),
                ConfigItem("temperature", 0.7),
                ConfigItem("streaming", false),
                ConfigItem("use_memory_cache", "on"),
                ConfigItem("seed", "null"),
                ConfigItem("channels", 1),
                ConfigItem("rate", 44100),
                ConfigItem("api_key", "你的api_key"),
                ConfigItem("api_url", "http://127.0.0.1:8080/v1/tts"),
            )
        ),
        "GPT_SOVITS_V2" to TtsProviderConfig(
            name = "GPT_SOVITS_V2",
            config = mutableListOf(
                ConfigItem("type", "gpt_sovits_v2"),
                ConfigItem("url", "http://127.0.0.1:9880/tts"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("text_lang", "auto"),
                ConfigItem("ref_audio_path", "demo.wav"),
                ConfigItem("prompt_text", ""),
                ConfigItem("prompt_lang", "zh"),
                ConfigItem("top_k", 5),
                ConfigItem("top_p", 1),
                ConfigItem("temperature", 1),
                ConfigItem("text_split_method", "cut0"),
                ConfigItem("batch_size", 1),
                ConfigItem("batch_threshold", 0.75),
                ConfigItem("split_bucket", true),
                ConfigItem("return_fragment", false),
                ConfigItem("speed_factor", 1.0),
                ConfigItem("streaming_mode", false),
                ConfigItem("seed", -1),
                ConfigItem("parallel_infer", true),
                ConfigItem("repetition_penalty", 1.35),
                ConfigItem("aux_ref_audio_paths", emptyList<String>()),
            )
        ),
        "GPT_SOVITS_V3" to TtsProviderConfig(
            "GPT_SOVITS_V3",
            mutableListOf(
                ConfigItem("type", "gpt_sovits_v3"),
                ConfigItem("url", "http://127.0.0.1:9880"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("text_language", "auto"),
                ConfigItem("refer_wav_path", "caixukun.wav"),
                ConfigItem("prompt_language", "zh"),
                ConfigItem("prompt_text", ""),
                ConfigItem("top_k", 15),
                ConfigItem("top_p", 1.0),
                ConfigItem("temperature", 1.0),
                ConfigItem("cut_punc", ""),
                ConfigItem("speed", 1.0),
                ConfigItem("inp_refs", emptyList<String>()),
                ConfigItem("sample_steps", 32),
                ConfigItem("if_sr", false),
            )
        ),
        "MinimaxTTS" to TtsProviderConfig(
            "MinimaxTTS",
            mutableListOf(
                ConfigItem("type", "minimax"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("group_id", "你的minimax平台groupID"),
                ConfigItem("api_key", "你的minimax平台接口密钥"),
                ConfigItem("model", "speech-01-turbo"),
                ConfigItem("voice_id", "female-shaonv"),
            )
        ),
        "AliyunTTS" to TtsProviderConfig(
            name = "AliyunTTS",
            mutableListOf(
                ConfigItem("type", "aliyun"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("appkey", "你的阿里云智能语音交互服务项目Appkey"),
                ConfigItem("token", "你的阿里云智能语音交互服务AccessToken，临时的24小时，要长期用下方的access_key_id，access_key_secret"),
                ConfigItem("voice", "xiaoyun"),
                ConfigItem("access_key_id", "你的阿里云账号access_key_id"),
                ConfigItem("access_key_secret", "你的阿里云账号access_key_secret"),
            )
        ),
        "TencentTTS" to TtsProviderConfig(
            "TencentTTS",
            mutableListOf(
                ConfigItem("type", "tencent"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("appid", "你的腾讯云AppId"),
                ConfigItem("secret_id", "你的腾讯云SecretID"),
                ConfigItem("secret_key", "你的腾讯云SecretKey"),
                ConfigItem("region", "ap-guangzhou"),
                ConfigItem("voice", "101001")
            )
        ),
        "TTS302AI" to TtsProviderConfig(
            "TTS302AI",
            mutableListOf(
                ConfigItem("type", "doubao"),
                ConfigItem("api_url", "https://api.302ai.cn/doubao/tts_hd"),
                ConfigItem("authorization", "Bearer "),
                ConfigItem("voice", "zh_female_wanwanxiaohe_moon_bigtts"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("access_token", "你的302API密钥")
            )
        ),
        "GizwitsTTS" to TtsProviderConfig(
            "GizwitsTTS",
            mutableListOf(
                ConfigItem("type", "doubao"),
                ConfigItem("api_url", "https://bytedance.gizwitsapi.com/api/v1/tts"),
                ConfigItem("authorization", "Bearer "),
                ConfigItem("voice", "zh_female_wanwanxiaohe_moon_bigtts"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("access_token", "你的机智云API key")
            )
        ),
        "ACGNTTS" to TtsProviderConfig(
            "ACGNTTS",
            mutableListOf(
                ConfigItem("type", "ttson"),
                ConfigItem("token", "your_token"),
                ConfigItem("voice_id", 1695),
                ConfigItem("speed_factor", 1),
                ConfigItem("pitch_factor", 0),
                ConfigItem("volume_change_dB", 0),
                ConfigItem("to_lang", "ZH"),
                ConfigItem("url", "https://u95167-bd74-2aef8085.westx.seetacloud.com:8443/flashsummary/tts?token="),
                ConfigItem("format", "mp3"),
                ConfigItem("output_dir", "tmp/"),
                ConfigItem("emotion", 1)
            )
        ),
        "OpenAITTS" to TtsProviderConfig(
            "OpenAITTS",
            mutableListOf(
                ConfigItem("type", "openai"),
                ConfigItem("api_key", "你的openai api key"),
                ConfigItem("api_url", "https://api.openai.com/v1/audio/speech"),
                ConfigItem("model", "tts-1"),
                ConfigItem("voice", "onyx"),
                ConfigItem("speed", 1),
                ConfigItem("output_dir", "tmp/")
            )
        ),
        "CustomTTS" to TtsProviderConfig(
            "CustomTTS",
            mutableListOf(
                ConfigItem("type", "custom"),
                ConfigItem("method", "POST"),
                ConfigItem("url", "http://127.0.0.1:8880/v1/audio/speech"),
                ConfigItem(
                    "params", """
                    {
                      "input": "{prompt_text}",
                      "response_format": "mp3",
                      "download_format": "mp3",
                      "voice": "zf_xiaoxiao",
                      "lang_code": "z",
                      "return_download_link": true,
                      "speed": 1,
                      "stream": false
                    }
                """.trimIndent()
                ),
                ConfigItem(
                    "headers", """
                    {
                      "Authorization": "Bearer xxxx"
                    }
                """.trimIndent()
                ),
                ConfigItem("format", "mp3"),
                ConfigItem("output_dir", "tmp/")
            )
        )
    ),
    val pluginsData: Plugins = Plugins(),
    var prompt: String = "You are a helpful assistant.",
    var deleteAudio: Boolean = true,
    var closeConnectionNoVoiceTime: Int = 120,
    val ttsTimeout: Int = 10,
    val enableWakeupWordsResponseCache: Boolean = true,
    val enableGreeting: Boolean = true,
    val enableStopTtsNotify: Boolean = false,
    val stopTtsNotifyVoice: String = "config/assets/tts_notify.mp3"
)
