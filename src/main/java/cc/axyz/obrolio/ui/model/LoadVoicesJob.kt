/*
 * Loads the voice and emotion lists for the picker, builds the category filters and restores the
 * agent's current choice, then writes it all to the view state in one step. In selectable mode
 * both lists come from the JSON strings already held by the model. Otherwise they are fetched on
 * the IO dispatcher, and cloned voices from a config post are added. Fetch or parse failures there
 * are silently swallowed, so the screen still leaves the loading state with whatever was parsed.
 */
package cc.axyz.obrolio.ui.model

import cc.axyz.obrolio.tools.PluginResourceSync
import cc.axyz.obrolio.tools.VoiceCloneListJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

suspend fun VoiceViewModel.loadVoices() {
    var showCloneTag = true

    // No try here, so malformed emotionsJson or voicesJson throws out to the caller and the state
    // is never updated.
    if (isSelectable) {
        val emotionArray = org.json.JSONArray(emotionsJson)
        parseEmotions(emotionArray)
        val voiceArray = org.json.JSONArray(voicesJson)
        parseVoices(voiceArray)
    } else {
        // emotions
        try {
            // Emotions have their own try, so a failed emotion fetch still lets voices load.
            val raw = withContext(Dispatchers.IO) { PluginResourceSync().fetchResourceList("tts_voice_emotions", false) }
            if (raw != null) {
                val emotionArray = org.json.JSONObject(raw).optJSONArray("data")
                if (emotionArray != null) parseEmotions(emotionArray)
            }
        } catch (_: Exception) {
            // ignore
        }

        // voices
        try {
            val raw = withContext(Dispatchers.IO) { PluginResourceSync().fetchResourceList("tts_voice_list", false) }
            if (raw != null) {
                val voiceArray = org.json.JSONObject(raw).optJSONArray("data")
                if (voiceArray != null) parseVoices(voiceArray)
            }

            // This shares the voice-list try block, so if the voice list throws, cloned voices are
            // skipped as well.
            val (json, _) = withContext(Dispatchers.IO) { PluginResourceSync.postConfig(VoiceCloneListJson) }
            val list = json?.optJSONArray("list")
            if (list != null) {
                for (i in 0 until list.length()) {
                    val obj = list.optJSONObject(i)
                    val clonedName = obj.optString("name")
                    val clonedId = obj.optString("id")
                    // Entries missing either name or id are skipped.
                    if (clonedName.isNotEmpty() && clonedId.isNotEmpty()) {
                        voices.add(
                            VoiceProfile(
                                clonedId,
                                clonedName,
                                "",
                                null,
                                listOf(VoiceTag("声音复刻")),
                                emptyList(),
                                "https://www.ttson.cn/assets/images/male.BByKs9_G.png",
                                null,
                                null
                            )
                        )
                        // One cloned voice is enough to drop the extra category, since its tag
                        // already reaches the list through the loop below.
                        showCloneTag = false
                    }
                }
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    val categories = mutableListOf<String>()
    categories.add("全部")
    // The set removes duplicate tags while the list keeps their first-seen order. For example,
    // tags [A, B] and [B] give 全部, A, B.
    val seen = hashSetOf("全部")
    for (v in voices) {
        for (t in v.tags) {
            if (seen.add(t.tagName)) categories.add(t.tagName)
        }
    }
    // The clone category is only appended when no cloned voice was added above
    if (showCloneTag) categories.add("声音复刻")

    var selectedVoiceId: String? = null
    var availableEmotions = emptyList<Emotion>()
    var selectedEmotionId = 0
    agent?.let { a ->
        val vid = a.voice?.id
        val matched = voices.find { it.id == vid }
        // resolveEmotions still runs when no voice matches, receiving null.
        if (vid != null && matched != null) selectedVoiceId = vid
        availableEmotions = resolveEmotions(matched)
        val eid = a.voice?.emotion?.id
        // A stored emotion not offered by the resolved list falls back to 0.
        if (eid != null && availableEmotions.any { it.id == eid }) selectedEmotionId = eid
    }

    // Without an agent, volume and pitch default to 0 and rate to 1.
    mutableState.update {
        it.copy(
            topFilters = categories,
            emotionFilters = availableEmotions,
            filteredVoices = voices.toList(),
            isLoading = false,
            selectedEmotionId = selectedEmotionId,
            selectedVoiceId = selectedVoiceId,
            volume = agent?.voice?.volume ?: 0f,
            pitch = agent?.voice?.pitch ?: 0f,
            rate = agent?.voice?.rate ?: 1f
        )
    }
}
