/*
 * Handles a dialog button press by choosing one activity action from the integer dialog type given
 * at construction: accept the agreement, reset the chat, check resources, verify the device, start
 * registration, or cancel a running job.
 */
package cc.obrolio

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import kotlinx.coroutines.launch

/**
 * 对话框监听器
 */
class DialogClickListener(private val activity: MainActivity, private val dialogType: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (dialogType) {
            // Type 0 runs the registration check, then records that the agreement no longer needs
            // to be shown.
            0 -> {
                activity.checkRegistered()
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean("agreement_show", false).apply()
            }
            1 -> {
                // clear messages and add welcome message
                activity.adapter.messages.clear()
                activity.adapter.addWelcomeMessage()
                activity.adapter.notifyDataSetChanged()
                // The reset also raises the shared pending flag on MainActivity once the list is
                // rebuilt.
                MainActivity.pendingFlag.set(true)
            }
            2 ->  activity.lifecycleScope.launch { activity.live2dResourceCheckLauncher() }
            3 -> activity.verifyDevice(true)
            // Type 4 cancels the verify job, and any type outside 0 to 5 cancels the register job;
            // the safe call skips a null job.
            4 -> activity.verifyJob?.cancel()
            5 -> activity.startRegistration(true)
            else -> activity.registerJob?.cancel()
        }
    }
}
