package cc.axyz.obrolio.ui.model

/**
 * 音色界面状态类：封装音色页面所有 UI 状态
 */
data class VoiceUiState(
    // 音色筛选标签
    val topFilters: List<String> = emptyList(),
    val emotionFilters: List<Emotion> = emptyList(),
    // 音色列表（筛选后）
    val filteredVoices: List<VoiceProfile> = emptyList(),
    // 选中的筛选项
    val selectedTopFilter: String = "全部",
    val selectedEmotionId: Int = 0,
    // 选中的音色ID
    val selectedVoiceId: String? = null,
    // 正在播放试听的音色ID
    val playingVoiceId: String? = null,
    // 加载状态
    val isLoading: Boolean = true,
    // 音色调节参数
    val volume: Float = 0f,
    val pitch: Float = 0f,
    val rate: Float = 1f
)
