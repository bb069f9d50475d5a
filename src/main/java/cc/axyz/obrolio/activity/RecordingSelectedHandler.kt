/*
 * Handles the result of an audio picker. It checks the picked file's length and writes its name,
 * path and a formatted duration into the settings view model's state. It also clears that model's
 * inputText and sourcePath. Nothing happens if the activity has been collected or is not a
 * CreateAgentActivity, if either argument is null, or if the view model is null.
 */
package cc.axyz.obrolio.activity

import android.widget.Toast
import androidx.activity.ComponentActivity
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.utils.Utils
import java.lang.ref.WeakReference
import java.util.Locale

// Puts a picked audio file into the voice-clone state; files longer than 20 seconds are rejected.
class RecordingSelectedHandler(
    private val activityRef: WeakReference<ComponentActivity>
) : Function2<String?, String?, Unit> {

    override fun invoke(fileName: String?, filePath: String?) {
        val activity = activityRef.get()
        if (activity != null && fileName != null && filePath != null) {
            val createAgentActivity = activity as? CreateAgentActivity
            if (createAgentActivity != null) {
                val registry = createAgentActivity.settingsViewModel
                val viewModel = registry.value
                if (viewModel != null) {
                    // A null duration counts as 0 ms, so such a file is accepted and shown as
                    // "0:00/0:00".
                    val longValue = Utils.getAudioDuration(filePath) ?: 0L
                    
                    if (longValue > 20000) {
                        val app = ObroLioApplication.instance.get()!!
                        Toast.makeText(app, "音频文件不能超过20秒", 0).show()
                    } else {
                        val uiState = viewModel.mutableState
                        val currentState = uiState.value
                        
                        val locale = Locale.getDefault()
                        // The duration is split into minutes and zero-padded seconds. For example,
                        // 83500 ms gives 83 s, which becomes 1 minute and 23 seconds, so the text
                        // reads "0:00/1:23".
                        val formatted = String.format(
                            locale,
                            "0:00/%d:%02d",
                            longValue / 1000 / 60,
                            longValue / 1000 % 60
                        )
                        
                        // The playback progress resets to 0 for the new file. All other fields of
                        // the current state are kept through copy.
                        uiState.value = currentState.copy(
                            timeInfo = formatted,
                            progress = 0.0f,
                            fileName = fileName,
                            audioPath = filePath
                        )
                        
                        viewModel.inputText = ""
                        viewModel.sourcePath = ""
                    }
                }
            }
        }
    }
}
