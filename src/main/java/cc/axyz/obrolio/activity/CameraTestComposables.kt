/*
 * Holds four fixed button labels for the camera test screen. Each label is a RowScope composable
 * lambda, so it fits a Material3 button's content slot. They keep no state, so the same lambda
 * instances serve every composition.
 */
package cc.axyz.obrolio.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels shown by CameraTestActivity.
internal object CameraTestComposables {

    val cameraPermissionLambda: @Composable RowScope.() -> Unit = {
        Text("Request Camera Permission")
    }

    val overlayPermissionLambda: @Composable RowScope.() -> Unit = {
        Text("Request Overlay Permission")
    }

    val startFloatingLambda: @Composable RowScope.() -> Unit = {
        Text("Start Floating Window")
    }

    val stopFloatingLambda: @Composable RowScope.() -> Unit = {
        Text("Stop Floating Window")
    }
}
