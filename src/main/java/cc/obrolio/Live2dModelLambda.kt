/*
 * Brings the Live2D view in line with the stored Live2D setting. A missing model3.json for the
 * configured model turns the setting off first, so the disabled branch runs. When enabled, a
 * running RecorderService hides its floating window, and the view is either created through the
 * activity's resource-check launcher on the main thread or resumed with GestureRecorder restarted.
 * When disabled, an existing view is detached and the list is shown again.
 */
package cc.obrolio

import android.view.View
import android.widget.FrameLayout
import cc.axyz.obrolio.security.DeviceConfig
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live2d.GestureRecorder

/**
 * Shows or tears down the Live2D view depending on the current setting.
 */
class Live2dModelLambda(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val activityHolder = MainActivity.activityRef
        val filesDir = activity.filesDir
        val aid = DeviceConfig.deviceId
        val model = DeviceConfig.live2DModel
        val modelDir = File(filesDir, "live2d/$model/$model.model3.json")
        if (!modelDir.exists()) {
            DeviceConfig.setLive2DEnabled(activity, false)
        }
        if (DeviceConfig.live2dEnabled.get()) {
            val serviceRef = RecorderService.serviceRef
            val serviceRef2 = RecorderService.serviceRef
            val service = serviceRef2.get()
            if (service != null) {
                service.scope.launch { hideFloatingWindow(service, false) }
            }
            // No view exists yet, so it is built through the launcher on the main dispatcher; an
            // existing view is only resumed.
            if (activity.live2dView == null) {
                withContext(Dispatchers.Main) { activity.live2dResourceCheckLauncher() }
            } else {
                GestureRecorder.getInstance().stop()
                GestureRecorder.getInstance().start(activity)
                activity.live2dView?.onResume()
            }
        } else {
            val v = activity.live2dView
            if (v != null) {
                val recycler: View = activity.recyclerView
                // 0 is View.VISIBLE, so the list is shown again before the Live2D view is removed.
                recycler.visibility = 0
                GestureRecorder.getInstance().stop()
                GestureRecorder.getInstance()
                if (GestureRecorder.pending != null) {
                    GestureRecorder.pending = null
                }
                val container = activity.findViewById<FrameLayout>(R.id.container)!!
                container.removeView(activity.live2dView)
                activity.live2dView = null
            }
        }
    }
}
