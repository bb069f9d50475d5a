/*
 * Dispatches the main screen's button clicks by mode. Mode 0 asks for the microphone permission
 * when the activity reports it is not registered. Modes 1 and 2 interrupt an active audio session,
 * and any other mode toggles the text input mode.
 */
package cc.obrolio

import android.view.View
import android.widget.Toast
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.audio.impl.AudioStreamer
import cc.axyz.obrolio.utils.Utils

class MainClickListener(
    private val activity: MainActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when(mode){
            0->{
                if (!activity.checkRegistered()){
                    // MainActivityCallbacks receives the outcome through the helper's callback
                    // slot; when already registered the click does nothing.
                    PermissionHelper.requestPermissions(
                        activity.permissionHelper,
                        arrayOf(AudioPermission.microphonePermission),
                        MainActivityCallbacks(activity)
                    )
                }
            }
            1->{
                // Creates and stores the shared streamer if none exists yet, so the session check
                // never sees null.
                val streamer = AudioStreamer.instance ?: AudioStreamer().also { AudioStreamer.instance = it }
                if (streamer.sessionState.active) {
                    val sessionManager =
                        AudioSessionManager.instance ?: AudioSessionManager().also { AudioSessionManager.instance = it }
                    // The abort, the vibration and the toast happen only while a session is
                    // active; otherwise the click has no effect.
                    sessionManager.sendAbort()
                    Utils.extractor.vibrate(activity, 30)
                    Toast.makeText(activity, "已打断对话", Toast.LENGTH_SHORT).show()
                }
            }
            2->{
                val streamer = AudioStreamer.instance ?: AudioStreamer().also { AudioStreamer.instance = it }
                if (streamer.sessionState.active) {
                    val sessionManager =
                        AudioSessionManager.instance ?: AudioSessionManager().also { AudioSessionManager.instance = it }
                    sessionManager.sendAbort()
                    Utils.extractor.vibrate(activity, 30)
                    Toast.makeText(activity, "已打断对话", Toast.LENGTH_SHORT).show()
                }
            }
            else->{
                // The flag is flipped first, and the new value is then passed to the view setup.
                activity.textInputMode = !activity.textInputMode
                activity.setTextInputMode(activity.textInputMode)
            }
        }
    }
}
