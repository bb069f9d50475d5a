/*
 * Tracks camera and overlay-drawing permission as Compose state and offers a request method for
 * each, for the UI built by CameraTestContentLambda. Both flags are read from the system in
 * onCreate and again in onResume, so a grant made in system settings shows up when the user comes
 * back. The launchers also update the flags from their results.
 */
package cc.axyz.obrolio.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

class CameraTestActivity : ComponentActivity() {
  val cameraGranted = mutableStateOf(false)
  val overlayGranted = mutableStateOf(false)
  /**
   * Registered as a property initializer, because the activity result API needs registration
   * before the activity starts.
   */
  private val cameraLauncher: ActivityResultLauncher<String> =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      cameraGranted.value = granted
    }
  private val overlayLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      // The settings screen gives no usable result, so the permission is checked again once it
      // closes.
      overlayGranted.value = Settings.canDrawOverlays(this)
    }

  fun isOverlayGranted(): Boolean = overlayGranted.value

  fun requestCameraPermission() {
    cameraLauncher.launch(Manifest.permission.CAMERA)
  }

  /**
   * If drawing overlays is already allowed, no settings screen opens and the flag is simply set.
   */
  fun requestOverlayPermission() = if (!Settings.canDrawOverlays(this)) {
    val intent = Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:$packageName")
    )
    overlayLauncher.launch(intent)
  } else {
    overlayGranted.value = true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    cameraGranted.value = ContextCompat.checkSelfPermission(
      this@CameraTestActivity,
      Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    overlayGranted.value = Settings.canDrawOverlays(this@CameraTestActivity)
    setContent {
      CameraTestContentLambda(this@CameraTestActivity)()
    }
  }

  override fun onResume() {
    super.onResume()
    cameraGranted.value = ContextCompat.checkSelfPermission(
      this@CameraTestActivity,
      Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
    overlayGranted.value = Settings.canDrawOverlays(this@CameraTestActivity)
  }
}
