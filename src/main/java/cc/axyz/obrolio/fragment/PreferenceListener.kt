/*
 * Serves several settings preferences from one class, with mode choosing the branch that
 * onPreferenceClick, onPreferenceChange or provideSummary runs. Click branches show QR codes, open
 * an activity or build dialogs in code. Change branches write DeviceConfig flags or start
 * permission requests. When onPreferenceChange returns false, the new value is not stored, and the
 * permission handlers update the preference later.
 */
package cc.axyz.obrolio.fragment

import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import cc.obrolio.AudioPermission
import cc.obrolio.PermissionHelper
import cc.obrolio.R
import cc.axyz.obrolio.activity.ServerConfigActivity
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.security.DeviceConfig
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.imageview.ShapeableImageView
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * The settings screen's switch, click and summary logic; [mode] picks the preference:
 * 0 device_uuid click, 1 server_console click, 2 app_shortcut click, 3 dialog_wakeup_words click,
 * 4 dialog_wakeup_open change, 5 dialog_wakeup_words summary, 6 debug_mode change,
 * 7 app_mcp_hub change, 8 app_obrolio_local_server change, 9 app_activate_open change,
 * 10 app_background_live2d change, 11 device_mac click.
 */
class PreferenceListener(
    private val fragment: SettingsFragment,
    private val mode: Int
) : Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
    Preference.SummaryProvider<Preference> {

    /**
     * Any mode outside 0 to 3 falls to the MAC QR code branch, so mode 11 and unlisted modes both
     * show it.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        val context = fragment.requireContext()
        when (mode) {
            0 -> fragment.showQrCode("UUID", DeviceConfig.deviceUuid)
            1 -> fragment.startActivity(Intent(context, ServerConfigActivity::class.java))
            2 -> {
                // Name and icon of the shortcut; the icon stays null (app logo) until one is picked.
                val randomId = UUID.randomUUID().toString()
                // The ObjectRef is shared by reference, so the Uri that AvatarClickListener stores
                // is the one ShortcutClickListener reads when OK is pressed. Both listeners also
                // get the same randomId.
                val iconUri = Ref.ObjectRef<android.net.Uri?>()
                val nameEdit = EditText(context)
                nameEdit.setText(DeviceConfig.appTitle)
                val avatarView = ShapeableImageView(context)
                avatarView.setImageResource(R.drawable.ic_logo)
                avatarView.scaleType = ImageView.ScaleType.CENTER_CROP
                avatarView.setOnClickListener(AvatarClickListener(fragment, randomId, iconUri, avatarView))
                val layout = LinearLayout(context)
                layout.orientation = LinearLayout.VERTICAL
                // This converts 16dp to pixels. At density 2.0 the padding is 32px and the avatar
                // is 128px square.
                val padding = (16 * context.resources.displayMetrics.density).toInt()
                layout.setPadding(padding, padding, padding, 0)
                layout.addView(avatarView, LinearLayout.LayoutParams(padding * 4, padding * 4))
                layout.addView(nameEdit)
                val dialog = MaterialAlertDialogBuilder(context)
                    .setTitle("创建桌面快捷方式")
                    .setView(layout)
                    .setPositiveButton("确定", ShortcutClickListener(fragment, context, randomId, nameEdit, iconUri))
                    .setNegativeButton("取消", null)
                    .create()
                dialog.setOnShowListener(DialogShowListener(dialog, nameEdit))
                dialog.show()
            }
            3 -> {
                val editText = EditText(context)
                editText.inputType = InputType.TYPE_CLASS_TEXT
                // The current words are filled in space-separated, the same format the hint asks
                // for.
                editText.setText(fragment.wakeWords.joinToString(" "))
                editText.hint = "多个唤醒词用空格分隔"
                val dialog = MaterialAlertDialogBuilder(context)
                    .setTitle("唤醒词")
                    .setView(editText)
                    .setPositiveButton("确定") { _, _ -> fragment.saveWakeWords(context) }
                    .setNegativeButton("取消", null)
                    .create()
                dialog.setOnShowListener(SettingsDialogShowListener(dialog, editText, fragment))
                dialog.show()
            }
            else -> fragment.showQrCode("MAC", DeviceConfig.deviceMac)
        }
        // Every click mode reports the click as handled.
        return true
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // Every change mode reads the new value as a Boolean, so any other value throws
        // ClassCastException.
        val open = newValue as Boolean
        val activity = fragment.activity as? SettingsActivity
        when (mode) {
            4 -> {
                val callback = WakeupPermissionCallback(fragment, open, preference)
                // Without a SettingsActivity host, the change is refused and no permission is
                // requested.
                if (activity == null) return false
                if (open) {
                    PermissionHelper.requestPermissions(activity.permissionHelper, arrayOf(AudioPermission.microphonePermission), callback)
                } else {
                    // Switching off skips the microphone request and goes straight to the
                    // callback's stop handling.
                    callback.onStop()
                }
                // The handling checks the box itself once it has finished.
                return false
            }
            6 -> SettingsFragment.debugModeUnlocked = open
            7 -> {
                if (open) {
                    // Greying out the switch blocks further taps while the notification permission
                    // request is pending.
                    preference.isEnabled = false
                    activity?.permissionHelper?.requestNotificationPermission(activity, fragment.permissionHandler2)
                    // Checked by the install task once MCPHub is ready.
                    return false
                }
                // Switching off only clears the flag. Returning true then lets the box uncheck at
                // once.
                DeviceConfig.mcpHubEnabled.set(false)
            }
            8 -> {
                if (open) {
                    preference.isEnabled = false
                    activity?.permissionHelper?.requestNotificationPermission(activity, fragment.permissionHandler3)
                    return false
                }
                DeviceConfig.localServerEnabled.set(false)
            }
            9 -> {
                // The flag is stored first, so updateActivationSummary runs after the new value is
                // in place.
                DeviceConfig.activateOpen.set(open)
                fragment.updateActivationSummary()
            }
            else -> {
                // Mode 10 and any unlisted change mode land here. The flag is saved before the
                // overlay permission is asked for.
                DeviceConfig.backgroundLive2d.set(open)
                if (open && activity != null) {
                    activity.permissionHelper.requestOverlayPermission(activity, fragment.permissionHandler0)
                }
            }
        }
        return true
    }

    /**
     * Summary of dialog_wakeup_words: the current wake words.
     */
    override fun provideSummary(preference: Preference): CharSequence {
        // This reads DeviceConfig, not the fragment's wakeWords. For example, entries with
        // keywords hi and hello give the summary "hi hello".
        return DeviceConfig.wakeWordEntries.joinToString(" ") { it.keyword }
    }
}
