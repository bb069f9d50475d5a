/*
 * Shows a camera preview in a window over other apps and takes photos from it. onCreate makes the
 * service its own lifecycle and saved-state owner, adds a Compose window at the top-left and
 * starts the camera, and onDestroy undoes these steps in reverse. onStartCommand may switch
 * cameras or take a photo. startCamera binds the preview and capture use cases asynchronously on
 * the main executor, so imageCapture stays null until that first bind finishes, and takePhoto
 * retries until it is set. The chosen camera lives in the companion, so it outlasts any one
 * service instance.
 */
package cc.axyz.obrolio.service

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Semaphore

/**
 * A movable, resizable camera preview over other apps. Extras: "action" ("open_camera" or
 * "take_photo") and "backCamera".
 */
class FloatingCameraService : Service(), LifecycleOwner, SavedStateRegistryOwner {
    /**
     * The service moves its own lifecycle by hand in onCreate and onDestroy, and both CameraX
     * binding and the Compose window follow it.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    lateinit var windowManager: WindowManager
    lateinit var layoutParams: WindowManager.LayoutParams
    lateinit var previewView: PreviewView
    lateinit var composeViewContainer: View
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The registry is restored with no saved bundle before the lifecycle leaves its first
        // state, so it is ready when the ComposeView attaches.
        savedStateController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        instanceRef = WeakReference(this)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        previewView = PreviewView(this)
        // The window is 600 by 800 pixels and anchored top-left, so x and y count from the
        // screen's top-left corner. Because it is not focusable, key input still goes to the app
        // below.
        layoutParams = WindowManager.LayoutParams(
            600,
            800,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.START or Gravity.TOP }
        // A service provides no view-tree lifecycle or saved-state owner, and ComposeView needs
        // both to compose once it is attached to the window.
        composeViewContainer = ComposeView(this).apply {
            setViewTreeLifecycleOwner(this@FloatingCameraService)
            setViewTreeSavedStateRegistryOwner(this@FloatingCameraService)
            setContent { FloatingCameraContent(this@FloatingCameraService) }
        }
        windowManager.addView(composeViewContainer, layoutParams)
        // At RESUMED, bindToLifecycle starts the camera at once instead of leaving the use cases
        // idle.
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        startCamera()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The camera is rebound only when the requested camera differs from the current one, so
        // repeated starts with the same extra leave the preview running.
        if (intent?.hasExtra("backCamera") == true) {
            val selector = if (intent.getBooleanExtra("backCamera", false)) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
            if (selector != cameraSelector) {
                cameraSelector = selector
                startCamera()
            }
        }
        if (intent?.getStringExtra("action") == "take_photo") {
            takePhoto()
        }
        return START_NOT_STICKY
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val provider = future.get()
            cameraProvider = provider
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            val capture = ImageCapture.Builder().build()
            imageCapture = capture
            // Dropping the previous use cases first means repeated starts and toggles never leave
            // two bindings active.
            provider.unbindAll()
            // A device without the chosen camera keeps the window open with no preview.
            try {
                provider.bindToLifecycle(this, cameraSelector, preview, capture)
            } catch (e: IllegalArgumentException) {
                Log.e("FloatingCameraService", "Use case binding failed", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    fun toggleCamera() {
        cameraSelector = if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        startCamera()
    }

    /**
     * Saves a photo to the cache; the camera may still be starting, so it waits for the use case.
     */
    fun takePhoto() {
        // This is null until the first startCamera listener has run. A take_photo request sent
        // right after creation tries again every 300 ms until binding sets it.
        val capture = imageCapture
        if (capture == null) {
            previewView.postDelayed(::takePhoto, 300)
            return
        }
        // A timestamp in the name keeps successive photos from overwriting each other.
        val file = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(this),
            PhotoCaptureCallback(this, file)
        )
    }

    override fun onDestroy() {
        // DESTROYED is set first so CameraX stops the camera. Then the use cases are unbound and
        // the window is removed.
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        cameraProvider?.unbindAll()
        windowManager.removeView(composeViewContainer)
        instanceRef.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * The reference is weak, so the companion does not keep a destroyed service alive.
         */
        var instanceRef = WeakReference<FloatingCameraService>(null)
        /**
         * Because it is kept in the companion, a recreated service opens the last camera chosen,
         * starting from the back camera.
         */
        var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        /** Gets the file of the next photo taken. */
        var mcpBoard: ((File) -> Unit)? = null

        /** Released once a photo is saved. */
        val cameraLock = Semaphore(0)
    }
}
