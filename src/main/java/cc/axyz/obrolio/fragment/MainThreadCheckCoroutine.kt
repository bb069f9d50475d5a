/*
 * On the main thread, turns on wake-up once the keyword-spotting model directory exists. If the
 * directory is missing, it first syncs the "kws" resource. If that sync fails, a dialog that
 * cannot be dismissed shows the collected sync messages and asks whether to retry. OK and cancel
 * are handled by listener objects bound to this fragment and the preference.
 */
package cc.axyz.obrolio.fragment

import android.content.Context
import androidx.preference.Preference
import cc.axyz.obrolio.tools.PluginResourceSync
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingsFragment.checkKwsModelOnMain(context: Context, preference: Preference) {
    withContext(Dispatchers.Main) {
        val sb = StringBuilder()
        if (File(context.filesDir, "sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01").exists()) {
            toggleWakeupOpen(context, preference)
        } else {
            // sb collects the messages from syncResources so that the failure dialog below can
            // show them. The sync runs inside this main-thread context.
            if (PluginResourceSync.syncResources(context, sb, listOf("kws" to false))) {
                toggleWakeupOpen(context, preference)
            } else {
                MaterialAlertDialogBuilder(context).apply {
                    setTitle("提示⚠️")
                    setMessage("$sb\n唤醒资源下载失败，是否重试？")
                    // Because the dialog cannot be cancelled, the user must choose one of the two
                    // buttons.
                    setCancelable(false)
                    setPositiveButton(
                        android.R.string.ok,
                        PreferenceDialogClickListener(this@checkKwsModelOnMain, context, preference)
                    )
                    setNegativeButton(
                        android.R.string.cancel,
                        PreferenceCancelListener(this@checkKwsModelOnMain, preference)
                    )
                    create().show()
                }
            }
        }
    }
}
