/*
 * Uploads the recording to get a voice id when none is stored, then polls the synthesis request
 * once a second until it ends, and plays the returned audio URL. The button text and the uploading
 * flag track each phase and are reset at the end, and errors appear as toasts.
 */
package cc.axyz.obrolio.ui.model

import android.widget.Toast
import cc.obrolio.ObroLioApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.StringUtils

internal suspend fun VoiceCloneViewModel.voiceSynthesisTask(audioPath: String, text: String) {

    // Upload Audio
    if (this.inputText.isEmpty()) {
        // The upload runs only while inputText holds no voice id, so later runs reuse the stored
        // id.
        mutableState.value = mutableState.value.copy(buttonText = "上传中...", isUploading = true)
        val result = withContext(Dispatchers.IO) { uploadAudio(audioPath) }
        if (result.first != null) {
            result.first!!.optString("voice_id").takeIf { it.isNotEmpty() }
                ?.also { inputText = it }
        } else {
            Toast.makeText(ObroLioApplication.instance.get()!!, result.second, Toast.LENGTH_SHORT)
                .show()
        }
    }

    // An empty id here means the upload failed or returned no voice_id, so the button is restored
    // and synthesis is skipped.
    if (inputText.isEmpty()) {
        mutableState.value = mutableState.value.copy(buttonText = "测试合成", isUploading = false)
        return
    }

    // Send Request
    mutableState.value = mutableState.value.copy(buttonText = "合成中...", isUploading = true)
    var result: Pair<JSONObject?, String?> = null to null
    val startTime = System.currentTimeMillis()
    var count = 0
    // The first request goes out with an empty task id. Each response's task_uuid is stored and
    // sent with the next poll.
    var taskUuid = ""
    // Poll the task until it is completed or no longer reports a task id
    while (true) {
        try {
            result = withContext(Dispatchers.IO) { requestTask(text, inputText, taskUuid) }
        } catch (e: Exception) {
            val endTime = System.currentTimeMillis()
            // A thrown request ends polling, and the error becomes the exception message plus the
            // elapsed milliseconds.
            result = null to e.message + " 耗时: ${endTime - startTime}ms"
            break
        }
        if (result.first == null || result.first!!.optString("task_uuid").also {
                taskUuid = it
            }.isEmpty() || result.first!!.optString("status") == "completed") {
            break
        }

        delay(1000)

        // count grows by one per poll and feeds the progress label shown on the button.
        count++
        val progressText = StringUtils.concat(count, "合成中... ", "%")
        mutableState.value = mutableState.value.copy(buttonText = progressText, isUploading = true)
    }

    if (result.first != null) {
        val audio = result.first!!.optString("audio_url")
        if (audio.isNotEmpty()) {
            sourcePath = audio
            playSource()
            Toast.makeText(ObroLioApplication.instance.get()!!, "合成成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(ObroLioApplication.instance.get()!!, "合成失败, 请重试", Toast.LENGTH_SHORT)
                .show()
        }
    } else {
        Toast.makeText(
            ObroLioApplication.instance.get()!!,
            result.second ?: "合成失败",
            Toast.LENGTH_SHORT
        ).show()
    }

    // Reset View
    mutableState.value = mutableState.value.copy(buttonText = "测试合成", isUploading = false)
}
