/*
 * Renders the MCP market list and the two dialogs it can open. Items are filtered locally by the
 * search text. Each row reports detail, add and settings clicks into state: selectedItem and
 * addItem belong to the caller, while configItem belongs here. Confirming an add launches
 * installMcpServer on the view model's scope with the item's installJson. The settings editor
 * shows that JSON with a two-space indent and JSONObject's escaped slashes turned back into plain
 * ones, and saving launches configureMcpServer. Both dialogs close at once, without waiting for
 * the launched work.
 */
package cc.axyz.obrolio.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import cc.axyz.obrolio.ui.model.McpMarketViewModel
import cc.axyz.obrolio.ui.model.configureMcpServer
import cc.axyz.obrolio.ui.model.installMcpServer
import com.google.common.util.concurrent.AppState
import kotlinx.coroutines.launch
import org.json.JSONObject

// MCP 市场：标题、帮助、搜索、列表与安装确认
@Composable
fun MarketScreenContent(
    isDarkTheme: Boolean,
    searchQuery: String,
    items: List<MarketItem>,
    viewModel: McpMarketViewModel,
    selectedItem: MutableState<MarketItem?>,
    addItem: MutableState<MarketItem?>
) {
    val context = LocalContext.current
    // This is seeded from searchQuery only on first composition. Later changes to the parameter
    // are ignored, and the typed query is lost if the activity is recreated.
    val query = remember { mutableStateOf(searchQuery) }
    // The list state is created out here so that the scrollbar modifier and the LazyColumn read
    // the same scroll position.
    val listState = rememberLazyListState()
    // 正在配置的已安装服务
    val configItem = remember { mutableStateOf<MarketItem?>(null) }
    // Title, tag and description are searched, ignoring case.
    val shownItems = items.filter {
        // A blank query shows every item. Otherwise a match in any one of the three fields is
        // enough, so the query "git" matches the tag "GitHub".
        query.value.isBlank() || it.title.contains(query.value, true) ||
            it.tag.contains(query.value, true) || it.description.contains(query.value, true)
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "MCP 市场",
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground
        )
        TextButton(
            onClick = {
                try {
                    // This opens the help page in another app. When no app can handle the link,
                    // the exception is caught and the tap does nothing.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.trae.com.cn/ide/model-context-protocol")))
                } catch (e: ActivityNotFoundException) {
                }
            },
            content = MarketScreenSingletons.helpButtonLambda
        )
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = MarketScreenSingletons.searchTextLambda,
            leadingIcon = MarketScreenSingletons.searchIconLambda,
            singleLine = true,
            shape = RoundedCornerShape(8.dp)
        )
        // weight(1f) gives the list the height left below the title, help button and search field,
        // so the list scrolls inside the column.
        LazyColumn(
            state = listState,
            modifier = Modifier.simpleVerticalScrollbar(listState).weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Items are keyed by id, so ids must be unique. LazyColumn throws on a duplicate key.
            items(shownItems, key = { it.id }) { item ->
                MarketListItem(
                    item = item,
                    onDetailClick = { selectedItem.value = it },
                    onAddClick = { addItem.value = it },
                    onSettingsClick = { configItem.value = it }
                )
            }
        }
    }
    // 安装确认
    addItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { addItem.value = null },
            title = { Text(item.title) },
            text = { Text("确认安装该MCP服务？") },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.viewModelScope.launch { viewModel.installMcpServer(item.installJson, item) }
                        addItem.value = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = enabledColor, contentColor = Color.Black),
                    content = MarketScreenSingletons.confirmButtonLambda
                )
            },
            dismissButton = {
                TextButton(onClick = { addItem.value = null }) { Text("取消") }
            },
            shape = RoundedCornerShape(12.dp),
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        )
    }
    // 配置已安装的服务：编辑其 {"mcpServers":{name:{...}}}
    configItem.value?.let { item ->
        AppState(
            onDismiss = { configItem.value = null },
            onSave = { json ->
                viewModel.viewModelScope.launch { viewModel.configureMcpServer(json, item) }
                configItem.value = null
            },
            json = JSONObject(item.installJson).toString(2).replace("\\/", "/"),
            isDarkTheme = isDarkTheme
        )
    }
}
