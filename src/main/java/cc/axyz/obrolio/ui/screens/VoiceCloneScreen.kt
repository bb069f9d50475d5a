/*
 * Builds the Compose screens for cloning a voice from a sample, either recorded in the app or
 * picked from a file. AudioInputScreen reads the VoiceCloneViewModel state flow and forwards Pair
 * events from its event flow to onNavigate. It lays out a Scaffold whose top bar and body share
 * the same pager state, tab titles and mutable flags. VoiceRecordingContent and FileUploadContent
 * draw the two input modes from a UiState snapshot and report taps through callbacks, so
 * recording, playback and upload run in whoever supplies those lambdas. Both reuse AudioPlayerUI
 * for the play/pause card, and NameInputDialog collects a trimmed, non-blank name.
 */
package cc.axyz.obrolio.ui.screens

import android.os.Bundle
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import cc.axyz.obrolio.activity.CreateAgentActivity
import cc.axyz.obrolio.ui.model.VoiceCloneViewModel
import com.google.accompanist.pager.rememberPagerState

// 音频输入屏幕
@Composable
fun AudioInputScreen(
    viewModel: VoiceCloneViewModel = viewModel(),
    onNavigate: (String, Any?) -> Unit = { _, _ -> }
) {
    // Tab titles in order, recording first and upload second; the same list goes to the top bar
    // and the body so their page indices match.
    val tabs = listOf("语音录制", "文件上传")
    // Kept as a State object rather than unwrapped, so the top bar gets the current value while
    // the body receives the State itself and reads it on its own recompositions.
    val uiState = viewModel.state.collectAsState()
    // One pager state is shared by the top bar and the body, so a page change made through either
    // is seen by the other.
    val pagerState = rememberPagerState()
    // The scope is tied to this composable and passed to the top bar, so coroutines it launches
    // are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // 获取当前Activity
    val activity = LocalActivity.current as? CreateAgentActivity
    // Held in remembered state and handed to the body as a mutable holder, so edits there survive
    // recomposition.
    val ttsText = remember { mutableStateOf("你好，我是小智，我是你的AI助手。") }
    // Starts false; the same MutableState goes to the top bar as shouldAutoPlay and to the body as
    // showNameDialog, so a write from either side is seen by both.
    val shouldAutoPlay = remember { mutableStateOf(false) }

    // 观察导航事件
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once when the screen enters composition and stops
        // when it leaves. Events other than a Pair are ignored, and the whole pair is passed on as
        // the navigation argument.
        viewModel.eventFlow.collect { event ->
            when (event) {
                is Pair<*, *> -> {
                    // A saved clone comes back as (name, voice id) to the voice list.
                    onNavigate("agent_voice", event)
                }
            }
        }
    }

    // The body is a function returned by the other AudioInputScreen overload and called with the
    // Scaffold's padding, which keeps the content clear of the top bar.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            audioInputTopBar(
                pagerState = pagerState,
                shouldAutoPlay = shouldAutoPlay,
                uiState = uiState.value,
                tabs = tabs,
                coroutineScope = coroutineScope
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        AudioInputScreen(
            tabs = tabs,
            pagerState = pagerState,
            uiState = uiState,
            viewModel = viewModel,
            activity = activity,
            text = ttsText,
            showNameDialog = shouldAutoPlay,
        )(paddingValues)
    }
}

// 录音上传
@Composable
fun VoiceRecordingContent(
    uiState: VoiceCloneViewModel.UiState = VoiceCloneViewModel.UiState(),
    onRecordClick: () -> Unit = {},
    onPlayClick: () -> Unit = {}
) {
    // Stacked and centred: the player card, the minimum-length hint, then one action button whose
    // label follows the recording state.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AudioPlayerUI(
            uiState = uiState,
            onClick = onPlayClick
        )

        // 录音提示文本
        Text(
            "至少需要录制5秒的语音片段",
            color = Color.Gray,
            fontSize = 14.sp
        )

        Spacer(modifier = Modifier.height(32.dp))

        // 开始录音按钮
        Button(
            onClick = { onRecordClick() },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1890FF)),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp)
        ) {
            // Branch order matters. isRecording is checked before audioPath, so during a new
            // recording with an old path still set, the button reads stop rather than re-record.
            // Only the label changes; every branch fires the same onRecordClick, so the caller
            // must decide from its own state whether a tap starts or stops recording.
            when {
                uiState.isRecording -> {
                    // 录音中UI
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Mic,
                            contentDescription = "Recording",
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("停止录音", fontSize = 16.sp)
                    }
                }
                // isNullOrEmpty treats both null and "" as no recording, so an empty path falls
                // through to the start label.
                !uiState.audioPath.isNullOrEmpty() -> {
                    // 录音完成后UI
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Mic,
                            contentDescription = "Re-record",
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("重新录制", fontSize = 16.sp)
                    }
                }
                else -> {
                    // 开始录音UI
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Mic,
                            contentDescription = "Start Recording",
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("开始录音", fontSize = 16.sp)
                    }
                }
            }
        }
    }
}

/**
 * Draws nothing while showDialog is false. The caller owns visibility and must set it false after
 * onConfirm or onDismiss, because the dialog never hides itself.
 */
@Composable
fun NameInputDialog(
    showDialog: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Remembered outside the if, so the typed text stays in composition while the dialog is
    // hidden. Every exit path below clears it, so a reopened dialog starts empty.
    val name = remember { mutableStateOf("") }

    if (showDialog) {
        // Tapping outside the dialog or pressing back clears the text and calls onDismiss, the
        // same as the cancel button.
        AlertDialog(
            onDismissRequest = {
                name.value = ""
                onDismiss()
            },
            title = { Text(text = "请输入声音名称") },
            text = {
                Column {
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                    )
                    TextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text("声音名称") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (name.value.trim().isNotEmpty()) {
                            // Passes the trimmed text, for example "  my voice  " becomes "my
                            // voice". Whitespace-only input keeps the button disabled, and the
                            // same check inside onClick guards the call again.
                            onConfirm(name.value.trim())
                            // Cleared only after onConfirm returns, so the callback sees the value
                            // before the field resets.
                            name.value = ""
                        }
                    },
                    enabled = name.value.trim().isNotEmpty()
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        name.value = ""
                        onDismiss()
                    }
                ) {
                    Text("取消")
                }
            }
        )
    }
}

@Composable
// 文件上传
fun FileUploadContent(
    uiState: VoiceCloneViewModel.UiState = VoiceCloneViewModel.UiState(),
    onUploadClick: () -> Unit = {},
    onPlayClick: () -> Unit = {}
) {
    // Same centred column as the recording tab, but the action is a tappable upload box instead of
    // a button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AudioPlayerUI(
            uiState = uiState,
            onClick = { onPlayClick() }
        )

        // The whole 120dp box is the tap target for onUploadClick, not just its icon or label.
        Spacer(modifier = Modifier.height(32.dp))
        // 上传区域
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .border(
                    BorderStroke(
                        1.dp,
                        Color(0xFFD9D9D9)
                    ),
                    RoundedCornerShape(8.dp)
                )
                .background(
                    MaterialTheme.colorScheme.surfaceContainerHigh,
                    RoundedCornerShape(8.dp)
                )
                .clickable(onClick = { onUploadClick() }),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Default.FileUpload,
                    contentDescription = "Upload",
                    modifier = Modifier.size(36.dp),
                    tint = Color(0xFF1890FF)
                )
                Spacer(modifier = Modifier.height(8.dp))
                // isBlank means an empty or whitespace-only fileName shows the prompt; any other
                // value is shown exactly as given.
                Text(
                    text = if (uiState.fileName.isBlank()) "点击此处上传" else uiState.fileName,
                    fontSize = 16.sp
                )
            }
        }

        // 支持格式说明
        Spacer(modifier = Modifier.height(16.dp))
        // Static text that does not change with uiState.
        Text(
            "支持wav、mp3、m4a、opus格式 文件小于8M",
            color = Color.Gray,
            fontSize = 14.sp
        )
    }
}

/**
 * Stateless card that shows whatever playback state uiState describes. The button fires the same
 * onClick whether audio is playing or paused, so the caller does the toggling.
 */
@Composable
fun AudioPlayerUI(
    uiState: VoiceCloneViewModel.UiState,
    onClick: () -> Unit = {}
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 24.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
        )
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 音频可视化
            audioVisualizer(modifier = Modifier.padding(bottom = 16.dp))

            // The 84dp button wraps a 72dp icon, which leaves a wider touch area around the
            // visible glyph.
            Column() {
                // 播放/暂停按钮
                IconButton(
                    onClick = onClick,
                    modifier = Modifier
                        .size(84.dp)
                        .align(Alignment.CenterHorizontally)
                ) {
                    // isPlaying chooses both the icon and its content description, so the button
                    // shows pause while playing and play otherwise, and accessibility services
                    // read the matching label.
                    Icon(
                        imageVector = if (uiState.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (uiState.isPlaying) "Pause" else "Play",
                        modifier = Modifier.size(72.dp),
                        tint = Color(0xFF1890FF)
                    )
                }

                // 音频时长显示
                Text(
                    text = uiState.timeInfo,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 16.dp),
                    fontSize = 16.sp
                )
            }
        }
    }
}
