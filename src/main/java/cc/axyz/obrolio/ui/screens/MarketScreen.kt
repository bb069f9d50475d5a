/*
 * Builds a Jetpack Compose market list: MarketScreen collects the view model's item flow with
 * lifecycle awareness and hands it, with two remembered MarketItem holders, to
 * MarketScreenContent. Each row shows an avatar that loads an image URL through Coil or falls back
 * to a coloured initial, a title and description that scroll sideways once when they overflow, and
 * an add or settings button chosen by the installed flag. Tapping the avatar reports the item to
 * the caller and opens a details dialog owned by that row. A modifier extension draws a fading
 * scrollbar sized from the visible index range of a LazyListState.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cc.axyz.obrolio.ui.model.McpMarketViewModel
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation

/**
 * Sample items used as the default seed for the view model in MarketScreen; the GitHub entry sets
 * installed = true, so its row shows the settings button, while entries that leave installed unset
 * take MarketItem's default.
 */
val marketItems = listOf(
    MarketItem(
        id = "1",
        initial = 'P',
        title = "Puppeteer",
        tag = "轻松配置",
        description = "Enables browser automation and web scraping with Puppeteer. This is a very long description to test the scrolling capability of the text field. It should scroll horizontally if it exceeds the available width.",
        circleColor = Color(0xFF7E57C2)
    ),
    MarketItem(
        id = "2",
        initial = 'P',
        title = "PostgreSQL",
        tag = "轻松配置",
        description = "Provides read-only access to PostgreSQL databases, enabling querying and data extraction for various applications.",
        circleColor = Color(0xFF26A69A)
    ),
    MarketItem(
        id = "3",
        initial = 'G',
        title = "GitHub",
        tag = "轻松配置",
        description = "Integrates with the GitHub API, enabling repository management, issue tracking, and other development workflows.",
        circleColor = Color(0xFFFFA726),
        installed = true
    ),
    MarketItem(
        id = "4",
        initial = 'F',
        title = "Figma AI Bridge",
        tag = "轻松配置",
        description = "Offers tools to view, comment on, and analyze Figma designs, bridging the gap between design and AI.",
        circleColor = Color(0xFF29B6F6)
    ),
    MarketItem(
        id = "5",
        initial = 'S',
        title = "Slack",
        tag = "轻松配置",
        description = "Enables AI assistants to interact with Slack workspaces, send messages, and receive notifications. Another long description to ensure horizontal scrolling works consistently across items.",
        circleColor = Color(0xFF66BB6A),
        featured = true
    )
)

/**
 * Dark Material 3 palette built from explicit overrides only; any colour role not named here keeps
 * the library's dark default.
 */
val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFBB86FC),
    onPrimary = Color.Black,
    secondary = Color(0xFF03DAC6),
    onSecondary = Color.Black,
    background = Color(0xFF121212),
    onBackground = Color.White,
    surface = Color(0xFF1E1E1E),
    onSurface = Color.White,
    error = Color(0xFFCF6679)
)

/**
 * Light palette that, unlike the dark one, also sets container, variant and outline roles, so
 * components reading those roles differ between the two schemes beyond the base colours.
 */
val LightColorScheme = lightColorScheme(
    primary = Color(0xFF6200EE),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEADDFF),
    onPrimaryContainer = Color(0xFF21005D),
    secondary = Color(0xFF03DAC6),
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFFB4FAF6),
    onSecondaryContainer = Color(0xFF00201F),
    tertiary = Color(0xFF7D5260),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFD8E4),
    onTertiaryContainer = Color(0xFF31111D),
    background = Color.White,
    onBackground = Color.Black,
    surface = Color(0xFFFFFFFF),
    onSurface = Color.Black,
    surfaceVariant = Color(0xFFE7E0EC),
    onSurfaceVariant = Color(0xFF49454F),
    error = Color(0xFFB00020),
    onError = Color.White,
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),
    outline = Color(0xFF79747E)
)

/**
 * The default view model is created inside remember, so the same instance is kept across
 * recompositions of this call site and seeded from marketItems on first composition.
 */
@Composable
fun MarketScreen(
    viewModel: McpMarketViewModel = remember { McpMarketViewModel(marketItems) },
    isDarkTheme: Boolean = true
) {
    val searchQuery by remember { mutableStateOf("") }
    // Collects only while the lifecycle is at least STARTED; each new list emitted by the flow
    // triggers recomposition of the content below.
    val items by viewModel.items.collectAsStateWithLifecycle()
    // Both holders are passed down as MutableState objects rather than values, so
    // MarketScreenContent can read and write them; null means no item is selected or being added.
    val selectedItem = remember { mutableStateOf<MarketItem?>(null) }
    val addItem = remember { mutableStateOf<MarketItem?>(null) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        MarketScreenContent(
            isDarkTheme   = isDarkTheme,
            searchQuery   = searchQuery,
            items         = items,
            viewModel     = viewModel,
            selectedItem  = selectedItem,
            addItem       = addItem
        )
    }
}

/**
 * Stacks a title and a smaller subtitle, with both colours supplied by the caller instead of the
 * theme.
 */
@Composable
fun ActionListItem(
    item: ToolsItem,
    titleColor: Color,
    subtitleColor: Color,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = item.title,
            color = titleColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = item.description,
            color = subtitleColor,
            fontSize = 13.sp
        )
    }
}

// 文本溢出时自动横向滚动，内容由调用方使用传入的 ScrollState 绘制
@Composable
fun AutoScrollingTextItem(
    text: String,
    content: (@Composable (ScrollState) -> Unit)? = null
) {
    // The caller must attach this state with horizontalScroll so that maxValue reflects how far
    // the text overflows its slot.
    val scrollState = rememberScrollState()
    // Keyed on the text and maxValue, so the effect restarts when the text changes or the measured
    // overflow changes, for example after a resize.
    LaunchedEffect(text, scrollState.maxValue) {
        // Resetting to the start first keeps new text from inheriting the old offset; if maxValue
        // is 0 the text fits and nothing animates, otherwise it glides to the end and back once,
        // e.g. 300 px of text in a 200 px slot gives maxValue 100 and a scroll 0 → 100 → 0.
        scrollState.scrollTo(0)
        if (scrollState.maxValue > 0) {
            scrollState.animateScrollTo(scrollState.maxValue)
            scrollState.animateScrollTo(0)
        }
    }
    // With no content the effect still runs but nothing is drawn, since the state is used only by
    // the lambda.
    content?.invoke(scrollState)
}

// 头像点击时带缩放与水波纹反馈
@Composable
fun ClickableUserAvatar(item: MarketItem, onClick: () -> Unit) {
    // One interaction source feeds both the ripple and the press state, so the shrink and the
    // ripple start from the same touch.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Pressing targets 0.9 scale and releasing returns to 1; a damping ratio of 0.5 lets the
    // spring overshoot slightly on release.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.9f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "avatarScaleAnimation"
    )
    // The clip sits outside the scaled avatar, so the ripple stays in a full-size circle while the
    // picture inside shrinks.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true),
                onClick = onClick
            )
    ) {
        UserAvatar(item = item, modifier = Modifier.scale(scale))
    }
}

@Composable
fun InitialCircularAvatar(char: Char, color: Color, modifier: Modifier = Modifier) {
    // The background has no shape, so the fill is a rectangle; roundness comes from a clip in the
    // modifier passed in, as UserAvatar supplies.
    Box(
        modifier = modifier.background(color),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = char.toString(),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun MarketListItem(
    item: MarketItem,
    onDetailClick: (MarketItem) -> Unit = {},
    onAddClick: (MarketItem) -> Unit = {},
    onSettingsClick: (MarketItem) -> Unit = {}
) {
    // Dialog visibility is per row and remembered, so it resets if the row leaves composition, for
    // example when scrolled out of a lazy list.
    val showDialog = remember { mutableStateOf(false) }

    // Colours come from the current MaterialTheme, so the row follows whichever scheme encloses
    // it.
    val containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
    val contentColor = MaterialTheme.colorScheme.onSurface

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = containerColor,
                shape = RoundedCornerShape(8.dp)
            )
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // 用户头像（包含点击反馈，先加载URL图片，错误/空时用首字母兜底）
        ClickableUserAvatar(item = item, onClick = {
            onDetailClick(item)
            showDialog.value = true
        })
        
        // 弹出详情对话框
        if (showDialog.value) {
            // AlertDialog shows in its own window, so composing it inside the Row does not change
            // the row's layout.
            ShowMarketItemInfoDialog(
                item = item,
                onDismiss = { showDialog.value = false }
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        // 中间信息列
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题（可横向滚动）+ 标签
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // weight(1f, fill = false) lets a short title take only its own width while a long
                // one is capped at the remaining space, keeping the tag visible; the capped text
                // then scrolls.
                AutoScrollingTextItem(text = item.title) { scrollState ->
                    Text(
                        text = item.title,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .horizontalScroll(scrollState),
                        fontWeight = FontWeight.Medium,
                        maxLines = 1
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The tag chip uses one fixed colour at 15% alpha for its fill and at full
                // strength for its text, independent of the theme.
                Text(
                    text = item.tag,
                    modifier = Modifier
                        .background(
                            color = Color(0xFFE57373).copy(alpha = 0.15f),
                            shape = RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color(0xFFE57373),
                    fontSize = 11.sp
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // 描述（可横向滚动）
            AutoScrollingTextItem(text = item.description) { scrollState ->
                Text(
                    text = item.description,
                    modifier = Modifier.horizontalScroll(scrollState),
                    maxLines = 1
                )
            }
        }

        Spacer(modifier = Modifier.width(12.dp))

        // 右侧按钮
        val buttonShape: Shape = RoundedCornerShape(6.dp)
        // Button fill is the content colour at 10% alpha, so it tints toward the text colour in
        // either theme.
        val buttonColors = ButtonDefaults.buttonColors(
            containerColor = contentColor.copy(alpha = 0.10f),
            contentColor = contentColor
        )
        // Installed items get a settings button wired to onSettingsClick, others an add button
        // wired to onAddClick; both use the title as the icon's accessibility label.
        if (item.installed) {
            // A 36 dp button with 8 dp padding on each side leaves 20 dp for the icon.
            Button(
                onClick = { onSettingsClick(item) },
                modifier = Modifier.size(36.dp),
                shape = buttonShape,
                colors = buttonColors,
                contentPadding = PaddingValues(8.dp)
            ) {
                Icon(imageVector = Icons.Default.Settings, contentDescription = item.title)
            }
        } else {
            Button(
                onClick = { onAddClick(item) },
                modifier = Modifier.size(36.dp),
                shape = buttonShape,
                colors = buttonColors,
                contentPadding = PaddingValues(8.dp)
            ) {
                Icon(imageVector = Icons.Default.Add, contentDescription = item.title)
            }
        }
    }
}


// 自定义头像：支持网络URL图片、失败/为空时首字母兜底
@Composable
fun UserAvatar(item: MarketItem, modifier: Modifier = Modifier) {
    // Size and circular clip apply to both branches, so the fallback initial and the loaded image
    // share the same 40 dp circle.
    val avatarModifier = modifier.size(40.dp).clip(CircleShape)
    // Null, empty and whitespace-only URLs all skip the network request and draw the initial
    // directly.
    if (!item.url.isNullOrBlank()) {
        val context = LocalContext.current
        // CircleCropTransformation crops the decoded bitmap itself, on top of the clip, and
        // crossfade blends from the loading slot to the image.
        val request = ImageRequest.Builder(context)
            .data(item.url)
            .crossfade(true)
            .transformations(CircleCropTransformation())
            .build()
        // The loading and error slots both show the initial, so a slow or failed load looks the
        // same as having no URL.
        SubcomposeAsyncImage(
            model = request,
            contentDescription = "${item.title}'s avatar",
            modifier = avatarModifier,
            contentScale = ContentScale.Crop,
            loading = { InitialCircularAvatar(char = item.initial, color = item.circleColor) },
            error = { InitialCircularAvatar(char = item.initial, color = item.circleColor) }
        )
    } else {
        InitialCircularAvatar(char = item.initial, color = item.circleColor, modifier = avatarModifier)
    }
}

/**
 * 简易纵向滚动条：列表滚动时显示，停止滚动后淡出。
 */
@Composable
fun Modifier.Companion.simpleVerticalScrollbar(state: LazyListState): Modifier {
    // Fades in over 150 ms when scrolling starts and out over 1000 ms after it stops, since the
    // duration is picked from the same flag as the target.
    val alpha by animateFloatAsState(
        targetValue = if (state.isScrollInProgress) 0.7f else 0f,
        animationSpec = tween(durationMillis = if (state.isScrollInProgress) 150 else 1000), label = ""
    )

    // 首/末可见项索引（带动画）
    val firstVisible = state.layoutInfo.visibleItemsInfo.firstOrNull()
    // Defaults to 0 when nothing is visible, which puts the thumb at the top.
    val itemTop = firstVisible?.index ?: 0
    // Holds the index of the last visible item, not a count; together with itemTop it gives the
    // visible index range the thumb spans.
    val totalItems = state.layoutInfo.visibleItemsInfo.lastOrNull()?.run { index } ?: 0
    // Both ends spring without bounce, so the thumb slides smoothly rather than jumping when the
    // visible range changes.
    val thumbFractionTop by animateFloatAsState(
        targetValue = (itemTop.toFloat()),
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow), label = ""
    )
    val thumbFractionBottom by animateFloatAsState(
        targetValue = (totalItems.toFloat()),
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow), label = ""
    )

    val strokeWidth = 4.dp
    val color = MaterialTheme.colorScheme.tertiary

    // Being an extension on Modifier.Companion, it is called as
    // Modifier.simpleVerticalScrollbar(state) and starts a fresh chain; content is drawn first so
    // the thumb sits on top.
    return this.drawWithContent {
        drawContent()
        // Read at draw time, and the zero check prevents a division by zero for an empty list.
        val totalCount = state.layoutInfo.totalItemsCount
        if (alpha > 0f && totalCount > 0) {
            // Each item gets an equal share of the height: with 20 items in 1000 px, items 5–9
            // visible give 50 px per item, a thumb top at 250 px and a height of (9 − 5 + 1) × 50
            // = 250 px.
            val elementHeight = size.height / totalCount
            val thumbTop = thumbFractionTop * elementHeight
            val thumbHeight = (thumbFractionBottom - thumbFractionTop + 1f) * elementHeight
            val widthPx = strokeWidth.toPx()
            drawRect(
                color = color,
                topLeft = Offset(size.width - widthPx, thumbTop),
                size = Size(widthPx, thumbHeight),
                alpha = alpha
            )
        }
    }
}

/**
 * Both the close button and an outside tap or back press call onDismiss, so the caller's flag is
 * the only thing controlling visibility.
 */
@Composable
fun ShowMarketItemInfoDialog(
    item: MarketItem,
    loadingText: String = "加载中...",
    onDismiss: () -> Unit
) {
    // The list state is remembered here, so the scroll position survives recomposition while the
    // dialog stays open and resets when it closes.
    val listState = rememberLazyListState()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "关闭")
            }
        },
        title = {
            Text(text = item.title)
        },
        text = {
            MarketItemInfoContent(item = item, lazyListState = listState, loadingText = loadingText)
        },
        shape = RoundedCornerShape(12.dp),
        containerColor = MaterialTheme.colorScheme.surfaceContainer
    )
}
