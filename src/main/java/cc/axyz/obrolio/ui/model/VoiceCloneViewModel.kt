/*
 * Manages recording, playback of the recording and a preview of the source audio for voice
 * cloning, and exposes the UI state as a StateFlow. The recording player uses kind 0 listeners,
 * which set isPlaying, drive progress and release the player when it finishes. The preview player
 * uses kind 1 listeners, which only start it and later release it. stopRecording releases the
 * recorder, measures the cached file and clears audioPath for clips shorter than five seconds.
 * onCleared releases every media object before it deletes the recording's folder.
 */
package cc.axyz.obrolio.ui.model

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.utils.Utils
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class VoiceCloneViewModel : ViewModel() {

    var recorder: MediaRecorder? = null
    var player: MediaPlayer? = null
    var previewPlayer: MediaPlayer? = null // 预览播放器
    var startTime = 0L
    var progressJob: Job? = null
    /**
     * The listener classes write this directly, as this model does; state is the read-only view
     * for observers.
     */
    val mutableState = MutableStateFlow(UiState())
    val state = mutableState.asStateFlow()

    val events = MutableSharedFlow<Any>()
    val eventFlow = events.asSharedFlow()

    var voiceName: String = ""
    var inputText: String = ""
    /**
     * playSource hands this straight to setDataSource, so it must be set before that call.
     */
    var sourcePath: String = ""

    /**
     * timeInfo holds elapsed/total as m:ss. A null audioPath means there is no recording to play.
     */
    data class UiState(
        val isRecording: Boolean = false,
        val isPlaying: Boolean = false,
        val timeInfo: String = "0:00/0:00",
        val progress: Float = 0f,
        val fileName: String = "",
        val audioPath: String? = null,
        val isUploading: Boolean = false,
        val buttonText: String = "测试合成",

    )
    // 播放源音频预览
    fun playSource() {
        // 如果已经存在播放器，先停止
        previewPlayer?.let {
            it.stop()
            it.release()
            previewPlayer = null
        }

        // 创建新的播放器实例
        previewPlayer = MediaPlayer().apply {
            setDataSource(sourcePath)
            // Inside apply, this is the new MediaPlayer, so kind 1 takes the branch that just
            // starts it once prepared.
            setOnPreparedListener(VoiceClonePreparedListener(this, 1))
            setOnCompletionListener(VoiceCloneCompletionListener(this@VoiceCloneViewModel, 1))
            // Prepares in the background, and playback begins in the prepared listener rather than
            // here.
            prepareAsync()
        }
    }
    fun togglePlayback(playAudio: Boolean) {
        if (playAudio) {
            // Returns with nothing changed when no path is set or the file no longer exists.
            if (state.value.audioPath == null || !File(state.value.audioPath!!).exists()) {
                return
            }
            // Releases the current player first so that two players never play at once.
            stopPlayback()
            player = MediaPlayer().apply {
                setDataSource(state.value.audioPath)
                setOnPreparedListener(VoiceClonePreparedListener(this@VoiceCloneViewModel, 0))
                setOnCompletionListener(VoiceCloneCompletionListener(this@VoiceCloneViewModel, 0))
                try {
                    // On success the kind 0 prepared listener starts playback and progress
                    // updates; an IOException releases this player and is reported.
                    prepare()
                } catch (e: IOException) {
                    Log.e("VoiceCloneViewModel", "prepare() failed: ${e.message}")
                    release()
                    // If the application reference has been cleared, the error is only logged.
                    ObroLioApplication.instance.get()?.let {
                        Toast.makeText(it, "音频播放失败", Toast.LENGTH_SHORT).show()
                    }
                    return
                }
            }
        } else {
            stopPlayback()
        }
    }

    /**
     * Does not cancel progressJob. That loop ends on its own once player is null.
     */
    fun stopPlayback() {
        player?.apply {
            stop()
            release()
        }
        player = null
        mutableState.value = mutableState.value.copy(isPlaying = false)
    }

    fun stopRecording() {
        recorder?.apply {
            // MediaRecorder.stop() can throw RuntimeException, for example right after start;
            // finally still releases the recorder.
            try {
                stop()
            } catch (e: RuntimeException) {
                Log.e("VoiceCloneViewModel", "stop() failed: ${e.message}")
            } finally {
                release()
            }
        }
        recorder = null
        progressJob?.cancel()
        // Assumes the application reference is still set, since a cleared reference throws here.
        val application = ObroLioApplication.instance.get()!!
        val cachePath = "${application.cacheDir}/voice_clone/voice_clone.m4a"
        File(cachePath).parentFile?.mkdirs()

        // 计算录音时长（毫秒）
        val duration = Utils.getAudioDuration(cachePath) ?: 0L

        mutableState.value = mutableState.value.copy(
            isRecording = false,
            fileName = "",  // 重置为空
            timeInfo = "0:00/${String.format(Locale.getDefault(), "%d:%02d", 
                duration / 1000 / 60, duration / 1000 % 60)}",
            progress = 0f
        )
        
        // Rejects clips under 5000 ms, such as 4800 ms, by clearing audioPath and resetting the
        // time to 0:00/0:00.
        if (duration < 5000) { // 少于5秒
            Toast.makeText(application, "请至少录制5秒以上的音频", Toast.LENGTH_SHORT).show()
            mutableState.value = mutableState.value.copy(audioPath = null)
            mutableState.value = mutableState.value.copy(timeInfo = "0:00/0:00")
        }

    }

    /**
     * Recorder and players are released before their files are deleted.
     */
    override fun onCleared() {
        // Reads the path before cleanup, because the deletion below needs it.
        val audioPath = state.value.audioPath
        recorder?.release()
        recorder = null
        progressJob?.cancel()
        stopPlayback()
        // 清理预览播放器
        previewPlayer?.apply {
            stop()
            release()
        }
        previewPlayer = null
        // 清理录音文件
        if (audioPath != null && File(audioPath).exists()) {
            // Deletes the recording's whole parent folder and everything in it, not just the file.
            File(audioPath).parentFile?.deleteRecursively()
        }
        super.onCleared()
    }
}
