/*
 * Builds the voice-clone input screen as a callable Compose object: a pager card for either
 * recording from the microphone or picking an audio file, then a text field and button that
 * synthesize or replay speech, and a naming dialog. All state is shared with the caller through
 * VoiceCloneViewModel and the two MutableState holders passed in. uiState decides what is drawn,
 * while the click handlers write into viewModel.mutableState, recorder, progressJob, startTime,
 * voiceName, inputText and sourcePath. Saving a name depends on call order: the dialog only emits
 * when viewModel.inputText is non-empty, and starting a new recording clears that field and
 * sourcePath, so an earlier result cannot be saved against new audio.
 */
package cc.axyz.obrolio.ui.screens

import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.activity.CreateAgentActivity
import cc.axyz.obrolio.ui.model.elapsedTimeLoop
import cc.axyz.obrolio.ui.model.VoiceCloneViewModel
import cc.axyz.obrolio.ui.model.VoiceSelectionEmitter
import cc.axyz.obrolio.ui.model.voiceSynthesisTask
import com.google.accompanist.pager.PagerState
import com.google.common.util.concurrent.w_2
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * tabs only supplies the pager's page count. activity is nullable, and the upload click goes
 * through a safe-call chain, so without an activity nothing is launched.
 */
class AudioInputScreen(
    private val tabs: List<String>,
    private val pagerState: PagerState,
    private val uiState: State<VoiceCloneViewModel.UiState>,
    private val viewModel: VoiceCloneViewModel,
    private val activity: CreateAgentActivity?,
    private val text: MutableState<String>,
    private val showNameDialog: MutableState<Boolean>
) {
    /**
     * As an operator invoke, an instance is called like a composable function, for example
     * screen(paddingValues). The click lambdas read uiState.value when they run, not when they are
     * composed, so they act on the current state.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth()
        ) {
            item {
                // userScrollEnabled is false, so the user cannot swipe between pages and the shown
                // page changes only through pagerState.
                w_2.Pager(
                    count = tabs.size,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(paddingValues),
                    state = pagerState,
                    userScrollEnabled = false
                ) { page ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainer
                        ),
                        elevation = CardDefaults.cardElevation(
                            defaultElevation = 8.dp
                        )
                    ) {
                        // Page 0 is microphone recording and page 1 is file upload. With no else
                        // branch, any other page index leaves the card empty.
                        when (page) {
                            0 -> VoiceRecordingContent(
                                uiState = uiState.value,
                                onRecordClick = {
                                    if (!uiState.value.isRecording) {
                                        // The record button toggles. When idle, it stops playback,
                                        // builds a fresh recorder and starts capturing. When
                                        // already recording, the else branch hands over to
                                        // stopRecording.
                                        viewModel.stopPlayback()
                                        // The !! throws a NullPointerException if the application
                                        // reference is null, before any recorder is created.
                                        val app = ObroLioApplication.instance.get()!!
                                        // 初始化录音器
                                        viewModel.recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                            // From API 31 (S) the constructor takes a Context.
                                            // Older releases only have the deprecated no-argument
                                            // form.
                                            MediaRecorder(app)
                                        } else {
                                            @Suppress("DEPRECATION")
                                            MediaRecorder()
                                        }

                                        // The path is fixed, so each new recording writes over the
                                        // previous one. The parent directory is created in case it
                                        // does not exist yet, and the path is stored in state
                                        // before recording starts.
                                        val cachePath =
                                            "${app.cacheDir}/voice_clone/voice_clone.m4a"
                                        // 确保父目录存在
                                        File(cachePath).parentFile?.mkdirs()

                                        // 更新MutableState
                                        viewModel.mutableState.value = viewModel.mutableState.value.copy(audioPath = cachePath)

                                        // MediaRecorder needs this order: audio source before
                                        // output format, and encoder and output file after the
                                        // format, all before prepare. At 128000 bps the AAC stream
                                        // grows by about 16000 bytes (128000 / 8) per second of
                                        // audio.
                                        viewModel.recorder?.apply {
                                            setAudioSource(MediaRecorder.AudioSource.MIC)
                                            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                                            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                            setAudioSamplingRate(44100) // 44.1kHz高质量
                                            setAudioEncodingBitRate(128000) // 128kbps比特率
                                            setOutputFile(cachePath)

                                            // An IOException from prepare is written to the log
                                            // under the tag VoiceCloneViewModel.
                                            try {
                                                prepare()
                                            } catch (e: IOException) {
                                                Log.e(
                                                    "VoiceCloneViewModel",
                                                    "prepare() failed: ${e.message}"
                                                )
                                            }
                                            // Once isRecording is true, the synthesis card below
                                            // is hidden until recording stops.
                                            start()
                                            viewModel.mutableState.value = viewModel.mutableState.value.copy(isRecording = true)
                                            viewModel.startTime = System.currentTimeMillis()
                                            // The old progress job is cancelled before the new one
                                            // is assigned, so repeated recordings never leave two
                                            // elapsed-time loops running.
                                            viewModel.progressJob?.cancel()
                                            // The loop runs in viewModelScope, so it survives
                                            // recomposition and ends when the view model is
                                            // cleared.
                                            viewModel.progressJob = viewModel.viewModelScope.launch {
                                                viewModel.elapsedTimeLoop(this)
                                            }
                                        }
                                        // Clearing these resets the flow: the dialog refuses to
                                        // save until inputText is set again, and the button cannot
                                        // take the replay path with a stale sourcePath.
                                        viewModel.inputText = ""
                                        viewModel.sourcePath = ""
                                    } else {
                                        viewModel.stopRecording()
                                    }
                                },
                                onPlayClick = {
                                    viewModel.togglePlayback(!uiState.value.isPlaying)
                                }
                            )

                            // The picker is offered WAV, MP3, MP4 and OGG audio types. Playback
                            // shares the same togglePlayback call as the recording page.
                            1 -> FileUploadContent(
                                uiState = uiState.value,
                                onUploadClick = {
                                    activity?.filePicker?.launcher?.launch(
                                        arrayOf(
                                            "audio/x-wav",
                                            "audio/mpeg",
                                            "audio/mp4",
                                            "audio/ogg"
                                        )
                                    )
                                },
                                onPlayClick = {
                                    viewModel.togglePlayback(!uiState.value.isPlaying)
                                }
                            )
                        }
                    }
                }
            }

            // The synthesis card appears only when not recording and audioPath is non-blank. Right
            // after a recording starts, the path is already set but the card stays hidden.
            if (!uiState.value.isRecording) {
                // 不在录音且已有音频文件时显示合成输入区
                if (uiState.value.audioPath != null && !uiState.value.audioPath.isNullOrBlank()) {
                    item {
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainer
                            ),
                            elevation = CardDefaults.cardElevation(
                                defaultElevation = 8.dp
                            )
                        ) {
                            // An edit that would push the text past 50 characters is dropped
                            // whole. For example, pasting 10 characters into a 45-character text
                            // leaves the 45 unchanged. The trailing icon clears the text, and the
                            // counter shows length/50.
                            OutlinedTextField(
                                value = text.value,
                                onValueChange = { newValue ->
                                    text.value = if (newValue.length <= 50) newValue else text.value
                                },
                                modifier = Modifier
                                    .padding(16.dp)
                                    .fillMaxWidth()
                                    .defaultMinSize(minHeight = 100.dp)
                                    .heightIn(max = 200.dp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                                placeholder = PlaceholderContent,
                                trailingIcon = {
                                    IconButton(
                                        onClick = { text.value = "" },
                                        content = ExcludeFontPadding
                                    )
                                },
                                supportingText = {
                                    Text(
                                        text = "${text.value.length}/50",
                                        modifier = Modifier.Companion.fillMaxWidth(),
                                        textAlign = TextAlign.End,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                },
                                shape = RoundedCornerShape(8.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                                    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(
                                        alpha = 0.3f
                                    ),
                                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(
                                        alpha = 0.3f
                                    ),
                                    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(
                                        alpha = 0.3f
                                    ),
                                    cursorColor = MaterialTheme.colorScheme.primary,
                                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                                )
                            )
                            // The button is disabled for empty text and while an upload is in
                            // progress.
                            val isButtonEnabled =
                                text.value.isNotEmpty() && !uiState.value.isUploading
                            // The click re-checks that the file at audioPath still exists on disk
                            // before using it.
                            Button(
                                onClick = {
                                    val newText = text.value
                                    val audioPath = viewModel.mutableState.value.audioPath
                                    if (audioPath != null && File(audioPath).exists()) {
                                        // This replays instead of resynthesizing when a source
                                        // already exists and the text is unchanged. For example,
                                        // after synthesizing "hello", a second click with "hello"
                                        // plays the source and shows a toast, while "hello!"
                                        // starts a new synthesis.
                                        if (viewModel.sourcePath.isNotEmpty() &&
                                            viewModel.voiceName == newText
                                        ) {
                                            viewModel.playSource()
                                            Toast.makeText(
                                                ObroLioApplication.instance.get()!!,
                                                "音频已合成",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        } else {
                                            // voiceName is stored before the task starts, so a
                                            // later click with the same text takes the replay
                                            // branch once sourcePath is set.
                                            viewModel.voiceName = newText
                                            viewModel.viewModelScope.launch {
                                                // Synthesis runs in viewModelScope, using the audio
                                                // path and text captured at click time.
                                                viewModel.voiceSynthesisTask(audioPath, newText)
                                            }
                                        }
                                    } else {
                                        // This branch covers both a null path and a path whose
                                        // file is missing.
                                        Toast.makeText(
                                            ObroLioApplication.instance.get()!!,
                                            "没有音频文件",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(80.dp)
                                    .padding(16.dp),
                                enabled = isButtonEnabled,
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF558B2F),
                                    contentColor = MaterialTheme.colorScheme.onPrimary
                                ),
                                content = {
                                    Text(uiState.value.buttonText)
                                }
                            )
                        }
                    }
                }
            }
        }
        // 添加文件名输入对话框
        NameInputDialog(
            showDialog = showNameDialog.value,
            onDismiss = {
                showNameDialog.value = false
            },
            onConfirm = { validName ->
                if (viewModel.inputText.isEmpty()) {
                    // Confirming before any synthesis only shows a toast. In both branches the
                    // dialog is closed afterwards.
                    Toast.makeText(
                        ObroLioApplication.instance.get()!!,
                        "请先点击测试合成",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    viewModel.viewModelScope.launch {
                        // The chosen name is handed to VoiceSelectionEmitter together with the
                        // view model, and emit runs in viewModelScope.
                        VoiceSelectionEmitter(viewModel, validName).emit()
                    }
                }
                showNameDialog.value = false
            }
        )
    }

}
