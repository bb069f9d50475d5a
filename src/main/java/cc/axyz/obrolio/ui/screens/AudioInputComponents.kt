/*
 * Draws parts of the voice-clone screen. The top bar sends its back arrow through the activity's
 * back dispatcher and turns the caller's shouldAutoPlay flag on from its save action. Its tabs
 * scroll the pager with the caller's coroutine scope, because page scrolling is a suspend call.
 * The bar reads uiState.isRecording to disable saving and tab changes while recording. The rest
 * are a static row of bars used as a visualizer and two stored composable lambdas holding a
 * placeholder text and a clear icon.
 */
package cc.axyz.obrolio.ui.screens

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.VoiceCloneViewModel
import com.google.accompanist.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 声音复刻顶部栏：标题、返回、保存，以及“语音录制/文件上传”标签
@Composable
fun audioInputTopBar(
    pagerState: PagerState,
    shouldAutoPlay: MutableState<Boolean>,
    uiState: VoiceCloneViewModel.UiState,
    tabs: List<String>,
    coroutineScope: CoroutineScope
) {
    // This is null when no back-dispatcher owner is in the composition, and the back button then
    // does nothing because the call below is null-safe.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    Column {
        TopAppBar(
            title = { Text("声音复刻") },
            navigationIcon = {
                IconButton(onClick = { backDispatcher?.onBackPressed() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
            actions = {
                // Opens the name dialog; not while a recording runs.
                TextButton(onClick = { shouldAutoPlay.value = true }, enabled = !uiState.isRecording) {
                    Text("保存")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
                titleContentColor = MaterialTheme.colorScheme.onBackground
            )
        )
        // Swiping is off in the pager, so the tabs are the only way to change page.
        TabRow(selectedTabIndex = pagerState.currentPage) {
            // Tab order must match page order, because a tab's index is both the page it scrolls
            // to and the page that marks it selected.
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = { coroutineScope.launch { pagerState.animateScrollToPage(index) } },
                    enabled = !uiState.isRecording,
                    text = { Text(title) }
                )
            }
        }
    }
}

// 音频可视化：装饰性的竖条
@Composable
fun audioVisualizer(modifier: Modifier) {
    // These are twelve fixed heights in dp, from 12 to 44, all within the row's 48 dp height so no
    // bar is cut off. Nothing here reacts to audio.
    val heights = listOf(12, 24, 36, 20, 44, 28, 16, 40, 24, 32, 14, 26)
    // The bars are 4 dp wide with 4 dp gaps and centred both ways. The twelve bars take 12×4 +
    // 11×4 = 92 dp of width.
    Row(
        modifier = modifier.fillMaxWidth().height(48.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        heights.forEach {
            // An empty Column serves only as a coloured, rounded rectangle of the bar's height.
            Column(
                Modifier
                    .width(4.dp)
                    .height(it.dp)
                    .background(Color(0xFF1890FF), RoundedCornerShape(2.dp))
            ) {}
        }
    }
}

// 测试文本输入框的占位文字
val PlaceholderContent: @Composable () -> Unit = {
    Text("请输入测试文本")
}

// 清空测试文本按钮的图标
val ExcludeFontPadding: @Composable () -> Unit = {
    Icon(Icons.Filled.Clear, contentDescription = "清除")
}
