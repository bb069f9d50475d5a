/*
 * Drives a voice picker: JSON is parsed into emotionsById and voices, filterVoices narrows voices
 * by tag into VoiceUiState, and playDemo plays one clip at a time. All state changes go through
 * mutableState.update, and screens read the same flow through state. filterVoices copies the
 * filtered list, the emotions of its first voice and the first ids into the state in one update.
 * playDemo owns the single MediaPlayer held in player, and stopPlayback releases it and clears
 * playingVoiceId.
 */
package cc.axyz.obrolio.ui.model

import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray

class VoiceViewModel(
    val agent: AgentData? = null,
    val isSelectable: Boolean = false
) : ViewModel() {

    /**
     * Each update replaces the whole VoiceUiState with a copy.
     */
    val mutableState = MutableStateFlow(VoiceUiState())
    val state: StateFlow<VoiceUiState> = mutableState.asStateFlow()

    // Data Sources
    private val demoBaseUrl = "https://voice-demo.example:8443/demo/"
    /**
     * Keyed by emotion id; resolveEmotions turns a voice's audio path emotion ids into entries
     * through it.
     */
    val emotionsById = mutableMapOf<Int, Emotion>()
    /**
     * Keeps the parsed order, so a filter's first voice is its first match in the JSON.
     */
    val voices = mutableListOf<VoiceProfile>()

    /**
     * No entry has gender or language, so parseVoices applies its defaults to every one.
     */
    internal val voicesJson = """[
    { "id": 1, "voice_name": "老爹_成龙历险记", "description": "男-老年-老爹", "label": "202503上新", "tags": [{"tag_name": "推荐"}, {"tag_name": "男生"}], "voice_audio_path_v2": [{"emotion": 0, "demoPath": "1/0.mp3"}] },
    { "id": 2, "voice_name": "宇祥-多情感", "description": "男-磁性 阅读 纪录片", "label": "更新", "tags": [{"tag_name": "推荐"}, {"tag_name": "男生"}, {"tag_name": "全部"}], "voice_audio_path_v2": [{"emotion": 0, "demoPath": "2/0.mp3"}, {"emotion": 2, "demoPath": "2/2.mp3"}] },
    { "id": 3, "voice_name": "宇蓝-多情感", "description": "男-广告宣传 新闻", "label": "更新", "tags": [{"tag_name": "男生"}, {"tag_name": "广告解说"}], "voice_audio_path_v2": [{"emotion": 0, "demoPath": "3/0.mp3"}] },
    { "id": 5, "voice_name": "蕊柔-多情感", "description": "女-解说 纪录片", "label": "更新", "tags": [{"tag_name": "女生"}, {"tag_name": "通用"}], "voice_audio_path_v2": [{"emotion": 0, "demoPath": "5/0.mp3"}] },
    { "id": 8, "voice_name": "希儿-多情感", "description": "女-温柔 阅读", "label": "更新", "tags": [{"tag_name": "女生"}, {"tag_name": "推荐"}], "voice_audio_path_v2": [{"emotion": 0, "demoPath": "8/0.mp3"}] }
]"""

    internal val emotionsJson = """[{"id":0,"name_cn":"默认","name_en":"Default"},{"id":1,"name_cn":"自然","name_en":"Neutral"},{"id":2,"name_cn":"开心","name_en":"Joy"}]"""

    /**
     * playDemo stops and releases the previous player before making a new one.
     */
    var player: MediaPlayer? = null

    init {
        // Emotions must be loaded before the voices are filtered, because filterVoices resolves
        // emotions through emotionsById.
        // loadVoices (LoadVoicesJob) parses the strings above when isSelectable, else it loads the
        // cloud's lists and cloned voices, and restores the agent's choice.
        viewModelScope.launch {
            loadVoices()
        }
    }

    /**
     * Clearing first makes a second call replace rather than merge; a duplicate id keeps the later
     * entry, and a missing key throws JSONException after the earlier entries are added.
     */
    fun parseEmotions(array: JSONArray) {
        emotionsById.clear()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            val id = o.getInt("id")
            val emotion = Emotion(o.getInt("id"), o.getString("name_cn"))
            emotionsById[id] = emotion
        }
    }

    /**
     * Rebuilds voices from scratch; a missing id, voice_name, description, tags or
     * voice_audio_path_v2 throws JSONException and stops the loop with only earlier voices added.
     */
    fun parseVoices(array: JSONArray) {
        voices.clear()
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)

            // Tags
            val tagArray = o.getJSONArray("tags")
            val tags = mutableListOf<VoiceTag>()
            for (j in 0 until tagArray.length()) {
                tags.add(VoiceTag(tagArray.getJSONObject(j).getString("tag_name")))
            }

            // Audio Paths
            val audioArray = o.getJSONArray("voice_audio_path_v2")
            val audioPaths = mutableListOf<AudioPathInfo>()
            for (k in 0 until audioArray.length()) {
                val aObj = audioArray.getJSONObject(k)
                audioPaths.add(AudioPathInfo(aObj.getInt("emotion"), aObj.getString("demoPath")))
            }

            // Gender Icon
            val icons = listOf(
                "https://www.ttson.cn/assets/images/male.BByKs9_G.png",
                "https://www.ttson.cn/assets/images/female.6_tdVN7v.png",
                "https://www.ttson.cn/assets/images/child.t1GgzdRG.png",
                "https://www.ttson.cn/assets/images/others.B1S07HMM.png"
            )
            // Without a gender key the value is others, which picks the fourth icon.
            val gender = o.optString("gender", "others")
            val icon = when (gender) {
                "male" -> icons[0]
                "female" -> icons[1]
                "child" -> icons[2]
                else -> icons[3]
            }

            // Blank labels are stored as null
            val label = o.optString("label", null)?.let { if (it.isBlank()) null else it }

            // The numeric id becomes a string, e.g. 8 becomes "8", the form selectedVoiceId and
            // playingVoiceId hold.
            voices.add(VoiceProfile(
                id = o.getInt("id").toString(),
                name = o.getString("voice_name"),
                description = o.getString("description"),
                badge = label,
                tags = tags,
                audioPaths = audioPaths,
                avatarUrl = icon,
                language = o.optString("language", "zh-CN"),
                gender = gender
            ))
        }
    }

    /**
     * With voicesJson parsed, tag 男生 keeps ids 1, 2 and 3, so voice 1 is selected and its single
     * emotion 0 becomes the only emotion filter.
     */
    fun filterVoices(tag: String) {
        val all = voices
        // An empty tag and 全部 both skip filtering; a tag nothing carries yields an empty list.
        val filtered = if (tag == "全部" || tag.isEmpty()) all else all.filter { v -> v.tags.any { it.tagName == tag } }

        // Update emotions based on first filtered voice
        val newEmotions = resolveEmotions(filtered.firstOrNull())

        // For an empty list the emotions fall back to the default and selectedVoiceId becomes
        // null; isLoading is cleared in either case.
        mutableState.update {
            it.copy(
                selectedTopFilter = tag,
                filteredVoices = filtered,
                emotionFilters = newEmotions,
                isLoading = false,
                selectedEmotionId = newEmotions.firstOrNull()?.id ?: 0,
                selectedVoiceId = filtered.firstOrNull()?.id // Auto-select first
            )
        }
    }

    /**
     * Ids missing from emotionsById are dropped; voice 2, with emotions 0 and 2, yields both
     * entries once emotionsJson is parsed.
     */
    fun resolveEmotions(voice: VoiceProfile?): List<Emotion> {
        if (voice == null) return listOf(Emotion(0, "默认"))
        // If no id resolves, for example before parseEmotions has run, the default emotion 0 is
        // returned rather than an empty list.
        return voice.audioPaths.mapNotNull { emotionsById[it.emotion] }.ifEmpty {
            listOf(Emotion(0, "默认"))
        }
    }

    fun playDemo(voice: VoiceProfile) {
        // A single clip plays whatever emotion is selected; with several, one must match
        // selectedEmotionId exactly.
        val audioInfo = if (voice.audioPaths.size == 1) {
            voice.audioPaths.first()
        } else {
            voice.audioPaths.find { it.emotion == state.value.selectedEmotionId }
        }

        // Voice 2 with emotion 1 selected, or a voice with no clips, returns here and leaves any
        // current playback running.
        if (audioInfo == null) {
            println("Error: Audio for emotion ${state.value.selectedEmotionId} not found.")
            return
        }

        // E.g. voice 2's emotion 2 clip appends 2/2.mp3 to demoBaseUrl.
        val url = demoBaseUrl + audioInfo.demoPath
        
        stopPlayback()

        mutableState.update { it.copy(playingVoiceId = voice.id) }
        
        // Playback starts in the prepared listener, and completion releases the player through
        // stopPlayback.
        player = MediaPlayer().apply {
            try {
                setDataSource(url)
                prepareAsync()
                setOnPreparedListener { it.start() }
                setOnCompletionListener { stopPlayback() }
                setOnErrorListener(PlaybackErrorListener(this@VoiceViewModel))
            } catch (e: Exception) {
                e.printStackTrace()
                stopPlayback()
            }
        }
    }

    /**
     * With no player it still clears playingVoiceId.
     */
    fun stopPlayback() {
        player?.apply {
            // stop runs only while playing; release runs in every case.
            if (isPlaying) stop()
            release()
        }
        player = null
        mutableState.update { it.copy(playingVoiceId = null) }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the player when the ViewModel is discarded.
        player?.release()
    }
}
