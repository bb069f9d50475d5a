/*
 * Switches between the waveform view and the info text on MainActivity, using one of two styles
 * chosen by group index. Group 0 shows a purple wave at scale 1 unless waves are suppressed or
 * Live2D is enabled. Any other index shows a green wave at scale 5.
 */
package cc.obrolio

import android.view.View
import androidx.core.content.ContextCompat
import cc.axyz.obrolio.security.DeviceConfig
import com.google.common.util.concurrent.w_2

/**
 * 波形可见性切换器
 */
class WaveVisibilityTask(private val flag: Boolean, private val activity: MainActivity, private val groupIdx: Int) : Runnable {
    override fun run() {
        when (groupIdx) {
            // In group 0 the suppression checks block hiding as well as showing, so visibility
            // stays unchanged.
            0 ->if (MainActivity.waveSuppressed || DeviceConfig.live2dEnabled.get()) {
                return
            } else if (flag) {
                activity.waveView.setScaleFactor(1.0f)
                activity.waveView.setBarColor(ContextCompat.getColor(activity, android.R.color.holo_purple))
                activity.waveView.visibility = View.VISIBLE
                activity.infoTextView.visibility = View.INVISIBLE
            } else {
                activity.waveView.visibility = View.INVISIBLE
                activity.infoTextView.visibility = View.VISIBLE
            }
            else -> {
                if (flag) {
                    activity.waveView.setScaleFactor(5.0f)
                    activity.waveView.setBarColor(ContextCompat.getColor(activity, android.R.color.holo_green_dark))
                    activity.waveView.visibility = View.VISIBLE
                    activity.infoTextView.visibility = View.INVISIBLE
                } else {
                    activity.waveView.visibility = View.INVISIBLE
                    activity.infoTextView.visibility = View.VISIBLE
                    // After the green wave is hidden, a recording session still in progress
                    // switches back to the group 0 wave, posted on the UI thread.
                    if (w_2.voiceController().session?.recorder?.sessionState?.isRecording == true) {
                        activity.runOnUiThread(WaveVisibilityTask(true, activity, 0))
                    }
                }
            }
        }
    }
}
