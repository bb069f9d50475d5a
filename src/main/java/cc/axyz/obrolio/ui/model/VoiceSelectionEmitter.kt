package cc.axyz.obrolio.ui.model

import cc.axyz.obrolio.tools.PluginResourceSync
import cc.axyz.obrolio.tools.VoiceCloneCreateJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Voice selection: sends the voice clone request on the IO dispatcher and, when the
 * response carries a JSON object, emits the voice name and id to the event stream.
 */
class VoiceSelectionEmitter(private val now: VoiceCloneViewModel, private val selected: String) {
    suspend fun emit() {
        val name = selected
        // The request runs on the IO dispatcher; the emit below resumes on the caller's context.
        val result = withContext(Dispatchers.IO) {
            PluginResourceSync.postConfig(VoiceCloneCreateJson(name, now.inputText))
        }
        // A null first element means no event is emitted.
        if (result.first != null) {
            now.events.emit(name to now.inputText)
        }
    }
}
