/*
 * Draws a resizable camera overlay: a translucent box whose size is kept in two Dp states, with
 * the camera PreviewView filling it and controls drawn on top. Drags on the box body go to
 * DragGestureHandler along with onPositionChanged. Drags on the corner handle let
 * WindowDragHandler write the size states directly. Each size change recomposes the box and,
 * through a LaunchedEffect, reports the new pixel size back through onSizeChanged.
 */
package cc.axyz.obrolio.service

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun FloatingWindowContent(
    initialWidth: Int,
    initialHeight: Int,
    previewView: PreviewView,
    onPositionChanged: (Float, Float) -> Unit,
    onSizeChanged: (Int, Int) -> Unit,
    onToggleCamera: () -> Unit,
    onTakePhoto: () -> Unit,
    onClose: () -> Unit
) {
    // Density converts between the pixel sizes the caller passes in or receives and the Dp values
    // that Compose lays out with.
    val density = LocalDensity.current
    // The initial size is given in pixels.
    var windowWidth = remember { mutableStateOf(with(density) { initialWidth.toDp() }) }
    var windowHeight = remember { mutableStateOf(with(density) { initialHeight.toDp() }) }
    val context = LocalContext.current

    // Keyed on both sizes, so it runs on first composition and again after every resize,
    // converting back to pixels; 200.dp at density 2.0 reports 400, and toInt drops any fraction.
    LaunchedEffect(windowWidth.value, windowHeight.value) {
        onSizeChanged(
            with(density) { windowWidth.value.toPx().toInt() },
            with(density) { windowHeight.value.toPx().toInt() }
        )
    }

    // Later children draw over earlier ones, so the preview is at the bottom and the control
    // column is on top. The drag handler is remembered per onPositionChanged, so the same instance
    // survives recomposition.
    Box(
        modifier = Modifier
            .width(windowWidth.value)
            .height(windowHeight.value)
            .background(Color.DarkGray.copy(alpha = 0.7f))
            .pointerInput(Unit, remember(onPositionChanged) { DragGestureHandler(onPositionChanged) })
        ,
        contentAlignment = Alignment.TopStart
    ) {
        // Shows the PreviewView passed in through PreviewViewFactory, stretched to fill the whole
        // window.
        AndroidView(
            factory = PreviewViewFactory(previewView),
            modifier = Modifier.fillMaxSize()
        )

        // SpaceBetween pushes the first row to the top edge and the second row to the bottom edge,
        // both inset by 8.dp.
        Column(
            modifier = Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                IconButton(onClick = onClose, content = CameraIconComposables.closeIconLambda)
            }
            // The camera buttons sit at the bottom left and the resize handle at the bottom right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    IconButton(
                        onClick = onToggleCamera,
                        content = CameraIconComposables.switchCameraIconLambda,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    IconButton(
                        onClick = { onTakePhoto() },
                        content = CameraIconComposables.takePhotoIconLambda,
                    )
                }

                // Resize handle: its own pointerInput takes drags inside this box. The handler
                // writes the shared width and height states, which resizes the outer box and
                // triggers the LaunchedEffect above.
                Box(
                    modifier = Modifier.size(32.dp)
                        .background(Color.White.copy(alpha = 0.5f))
                        .pointerInput(Unit, remember(density) { WindowDragHandler(density, windowWidth, windowHeight) })
                ) {
                    Icon(
                        imageVector = Icons.Filled.ZoomOutMap,
                        contentDescription = "Resize",
                        modifier = Modifier.align(Alignment.Center),
                        tint = Color.White
                    )
                }
            }
        }
    }
}
