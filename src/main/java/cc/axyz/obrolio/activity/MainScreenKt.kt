/*
 * Stateless screen whose layout is driven entirely by two permission flags. Every action is
 * forwarded to a callback supplied by the caller. A request button appears for each permission
 * that is missing. Below that come the start and stop buttons and two status lines.
 */
package cc.axyz.obrolio.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MainScreen(
    hasCameraPermission: Boolean,
    hasOverlayPermission: Boolean,
    onRequestCameraPermission: () -> Unit,
    onRequestOverlayPermission: () -> Unit,
    onStartFloatingWindow: () -> Unit,
    onStopFloatingWindow: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Floating Camera Preview Demo")
        Spacer(Modifier.height(16.dp))
        // The request button and its spacer appear only while the permission is missing. Once it
        // is granted they disappear on recomposition and the column recenters.
        if (!hasCameraPermission) {
            Button(onClick = onRequestCameraPermission) {
                Text("Request Camera Permission")
            }
            Spacer(Modifier.height(8.dp))
        }
        if (!hasOverlayPermission) {
            Button(onClick = onRequestOverlayPermission) {
                Text("Request Overlay Permission")
            }
            Spacer(Modifier.height(8.dp))
        }
        // Clickable only when both flags are true, e.g. camera granted with overlay denied leaves
        // it disabled.
        Button(onClick = onStartFloatingWindow, enabled = hasCameraPermission && hasOverlayPermission) {
            Text("Start Floating Camera")
        }
        Spacer(Modifier.height(8.dp))
        // The stop button is never disabled, so it can be pressed whether or not the service is
        // running.
        Button(onClick = onStopFloatingWindow) {
            Text("Stop Floating Camera")
        }
        Spacer(Modifier.height(20.dp))
        // Each boolean maps straight to "Granted" or "Denied" for display.
        Text("Camera Permission: ${if (hasCameraPermission) "Granted" else "Denied"}")
        Text("Overlay Permission: ${if (hasOverlayPermission) "Granted" else "Denied"}")
    }
}
