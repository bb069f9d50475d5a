/*
 * Builds the activity's Compose content by wrapping MainScreen in the app theme and a full-screen
 * background surface. The activity's permission state and its request methods are passed to the
 * screen, along with two callbacks that start or stop FloatingCameraService through a plain Intent
 * with no extras. The start callback checks both permissions again at click time. If either is
 * missing, it asks for the missing one instead of starting the service.
 */
package cc.axyz.obrolio.activity

import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cc.axyz.obrolio.service.FloatingCameraService
import cc.axyz.obrolio.ui.theme.ObroLioTheme

internal class CameraTestContentLambda(private val activity: CameraTestActivity) {

    @Composable
    operator fun invoke() {
        ObroLioTheme(
            content = {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                    content = {
                            MainScreen(
                                hasCameraPermission = activity.cameraGranted.value,
                                hasOverlayPermission = activity.isOverlayGranted(),
                                onRequestCameraPermission = activity::requestCameraPermission,
                                onRequestOverlayPermission = activity::requestOverlayPermission,
                                onStartFloatingWindow = {
                                    if (activity.cameraGranted.value && activity.isOverlayGranted()) {
                                        val intent = Intent(activity, FloatingCameraService::class.java).apply {
                                        }
                                        activity.startService(intent)
                                    } else {
                                        // These are two separate checks rather than an else-if.
                                        // When both permissions are missing, one click triggers
                                        // both requests, camera first.
                                        if (!activity.cameraGranted.value) {
                                            activity.requestCameraPermission()
                                        }
                                        if (!activity.isOverlayGranted()) {
                                            activity.requestOverlayPermission()
                                        }
                                    }
                                },
                                onStopFloatingWindow = {
                                    val intent = Intent(activity, FloatingCameraService::class.java).apply {
                                    }
                                    activity.stopService(intent)
                                }
                            )
                    }
                )
            }
        )
    }
}
