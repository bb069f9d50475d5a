/*
 * Registers the device with the activation code, then switches to the main thread to store or
 * clear the code, refresh the settings summary and put the dialog into a success or failure state.
 * `registerDeviceSafely` returns a pair that is destructured into `success` and `errorMsg`. The
 * registration call runs on the caller's dispatcher, and all view and preference work runs inside
 * `withContext(Dispatchers.Main)`. Both branches call `disconnect()` on the voice controller and
 * leave the dialog cancelable.
 */
package cc.axyz.obrolio.fragment

import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager

import cc.axyz.obrolio.security.AuthClient
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.security.NoOpJsonConsumer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun ActivationSuspendLambda(
    activationCode: String,
    settingsFragment: SettingsFragment,
    dialogFragment: ActivationDialogFragment
) = AuthClient.registerDeviceSafely(activationCode, NoOpJsonConsumer)
    .let { (success, errorMsg) ->
        withContext(Dispatchers.Main) {
            if (success) {
                // `apply()` returns Unit, so the trailing `let` swaps in `activationCode`. The
                // stored preference and `DeviceConfig` therefore get the same value, and the
                // summary refresh below can read it.
                DeviceConfig.activateCode =
                    androidx.preference.PreferenceManager.getDefaultSharedPreferences(
                        settingsFragment.requireContext()
                    )
                        .edit().putString("app_activate", activationCode).apply()
                        .let { activationCode }
                settingsFragment.updateActivationSummary()
                com.google.common.util.concurrent.w_2.voiceController().disconnect()
                dialogFragment.messageView.text = "激活成功！"
                dialogFragment.messageView.setTextColor(
                    dialogFragment.resources.getColor(android.R.color.holo_green_dark)
                )
                dialogFragment.messageView.visibility = View.VISIBLE
                dialogFragment.progressBar.visibility = View.GONE
                dialogFragment.buttonActivate.visibility = View.GONE
                dialogFragment.isCancelable = true
                // The delayed dismiss runs in the dialog's own lifecycle scope, so it is cancelled
                // if the dialog is destroyed first.
                dialogFragment.lifecycleScope.launch {
                    dialogFragment.dismissAfterDelay()
                }
                Toast.makeText(settingsFragment.context, "产品激活成功！", Toast.LENGTH_SHORT).show()
            } else {
                // On failure any previously saved code is cleared to an empty string, both in
                // preferences and in `DeviceConfig`.
                DeviceConfig.activateCode =
                    PreferenceManager.getDefaultSharedPreferences(settingsFragment.requireContext())
                        .edit().putString("app_activate", "").apply()
                        .let { "" }
                settingsFragment.updateActivationSummary()
                com.google.common.util.concurrent.w_2.voiceController().disconnect()
                // 失败
                val message = errorMsg ?: "激活失败，请检查激活码是否正确"
                dialogFragment.messageView.text = message
                dialogFragment.messageView.setTextColor(
                    dialogFragment.resources.getColor(android.R.color.holo_red_dark)
                )
                dialogFragment.messageView.visibility = View.VISIBLE
                dialogFragment.progressBar.visibility = View.GONE
                // Unlike the success path, the button stays visible and is re-enabled and
                // relabelled "重试", so the user can try again.
                dialogFragment.buttonActivate.isEnabled = true
                dialogFragment.buttonActivate.text = "重试"
                dialogFragment.isCancelable = true
                Toast.makeText(settingsFragment.context, "产品激活失败！", Toast.LENGTH_SHORT).show()
            }
        }

    }
