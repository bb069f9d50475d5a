/*
 * ConsoleScreen builds a Scaffold with ConsoleTopBar and ConsoleScreenContent. It passes the log
 * lines held by a ServerConfigViewModel to ConsoleScreenContent, then calls the result with the
 * scaffold padding. LogConsoleView separately draws LogMessage items as monospace text in a dark
 * lazy column, and scrolls to the newest entry whenever the count changes.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel

/**
 * 控制台屏幕
 */
@Composable
fun ConsoleScreen(
    navController: NavController,
    viewModel: ServerConfigViewModel = viewModel()
) {
    val logLines = viewModel.logLines
    // Keyed on logLines, remember returns the same object until a different list instance is read,
    // so nothing is copied here.
    val displayLogLines = remember(logLines) { logLines }
    
    Scaffold(
        topBar = {
            ConsoleTopBar(navController)
        },
        content = { paddingValues ->
            ConsoleScreenContent(
                logMessages = displayLogLines
            )(paddingValues)
        }
    )
}

/**
 * 日志控制台视图
 */
@Composable
fun LogConsoleView(
    logMessages: List<LogMessage>,
    modifier: Modifier = Modifier
) {
    val listState = rememberLazyListState()
    
    // 自动滚动到底部
    LaunchedEffect(logMessages.size) {
        // This guard stops an empty list from asking for index -1.
        if (logMessages.isNotEmpty()) {
            listState.animateScrollToItem(logMessages.size - 1)
        }
    }
    
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF1E1E1E))
            .padding(8.dp),
        state = listState
    ) {
        items(
            count = logMessages.size,
            key = { logMessages[it].id },
            contentType = { null }
        ) { index ->
            val message = logMessages[index]
            
            Text(
                text = message.annotatedString,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White, // Fallback color
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
