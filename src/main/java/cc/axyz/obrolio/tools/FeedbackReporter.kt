/*
 * Collects user feedback on a crash and sends it together with device data. showFeedbackDialog
 * shows a non-cancelable dialog whose send button checks the text and launches sendReport on the
 * lifecycle scope. sendReport adds the description and stack trace to the handshake JSON and posts
 * it on the IO dispatcher. On code 200 it clears the stored crash log, and the dialog then closes.
 * The toast and dialog fields live in the companion, so they are shared by every instance, and a
 * new toast cancels the previous one.
 */
package cc.axyz.obrolio.tools

import android.content.Context
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope
import cc.obrolio.R
import cc.axyz.obrolio.security.DeviceConfig
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedbackReporter(val context: Context, private val lifecycle: LifecycleCoroutineScope) {

    companion object {
        private var lastToast: Toast? = null
        private var feedbackDialog: WeakReference<AlertDialog>? = null
    }
    fun clearCrashLog() {
        context.getSharedPreferences("crash_prefs", Context.MODE_PRIVATE).edit().remove("last_crash").apply()
        val file = File(context.filesDir, "crash_log.txt")
        file.delete()
    }
    /**
     * Returns true only when the send succeeded and answered with code 200. Any other outcome
     * counts as failure, and with notifyUser the response body is shown in the toast.
     */
    suspend fun sendReport(description: String, stackTrace: String, notifyUser: Boolean, clearLog: Boolean): Boolean {
        if (notifyUser) showToast("正在发送报告...")
        var success = false
        val json = DeviceConfig.buildHandshakeJson()
        json.put("description", description)
        json.put("stackTrace", stackTrace)
        val response = withContext(Dispatchers.IO) {
            FeedbackSendLambda(this@FeedbackReporter, json)()
        }
        if (response.success && response.code == 200) {
            success = true
            if (clearLog) {
                clearCrashLog()
            }
            if (notifyUser) showToast("报告已发送，感谢您的反馈！")
        } else {
            success = false
            if (notifyUser) showToast("报告发送失败，请稍后重试: ${response.body}")
        }
        return success
    }
    fun showFeedbackDialog(crashLog: String, stackTrace: String, forceInput: Boolean) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_crash_feedback, LinearLayout(context))
        val etFeedback = dialogView.findViewById<EditText>(R.id.etFeedback)
        // The error hint is set before the dialog appears, so the empty field is flagged from the
        // start.
        etFeedback.error = "请输入反馈信息"
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle("问题反馈")
            .setIcon(android.R.drawable.ic_menu_send)
            .setMessage(stackTrace)
            .setView(dialogView)
            .setPositiveButton("发送报告", null)  // 设置为null，后面自行设置点击动作
            .setNegativeButton("取消") { _, _ ->
                if (!forceInput) clearCrashLog()
            }
            .setCancelable(false)
            .create()
        feedbackDialog = WeakReference(dialog)
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton?.setOnClickListener { view ->
                val feedbackText = etFeedback?.text?.toString()
                if (feedbackText?.isEmpty() == true) {
                    etFeedback?.error = "请输入反馈信息"
                } else {
                    lifecycle.launch {
                        // The crashLog text is sent as the report's stack trace, while the
                        // stackTrace argument is only displayed as the dialog message.
                        val success = sendReport(feedbackText ?: "", crashLog, true, true)
                        if (success) dialog.dismiss()
                    }
                }
            }
            positiveButton?.text = if (forceInput) "立即反馈" else "发送报告"
        }
        dialog.show()
    }
    fun showToast(message: String) {
        // Cancelling the previous toast keeps rapid messages from queuing up behind each other.
        lastToast?.cancel()
        lastToast = Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
