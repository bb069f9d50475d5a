/*
 * Shows an optional blocking progress dialog while asking the activity whether the device is
 * registered, then acts on the answer. The answer is a pair of registered flag and error message,
 * and a false flag with no error closes the dialog and ends the check. With ui set, exactly one
 * answer is handled: a toast and dismissal when registered, or otherwise a failure title, the
 * error text and the retry button. Without ui no dialog exists, so the loop asks again until the
 * scope stops, verification is done, or that false-with-no-error answer appears.
 */
package cc.obrolio

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class RegisterCheckDialog(private val activity: MainActivity, private val ui: Boolean) {
    suspend fun run(scope: CoroutineScope) {
        activity.apply {
            val progressBar = ProgressBar(activity).apply {
                isIndeterminate = true
            }
            // Any earlier dialog is closed before its reference is replaced.
            activity.agreementDialog?.dismiss()
            this.agreementDialog = if (ui) MaterialAlertDialogBuilder(activity)
            .setTitle("提示")
            .setMessage("正在检查设备注册状态...")
            .setView(progressBar)
            .setCancelable(false)
            .setPositiveButton("重试") { _, _ ->
            if (iotManager.pluginsByName.isNotEmpty()) {
                retryRegistrationCheck()
            }
            }
            .setNegativeButton("取消") { _, _ -> activity.finish() }
            .create()
            else null
            this.agreementDialog?.show()
            (this.agreementDialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)
                ?.apply {
                // The retry button stays hidden until a failure; it is looked up after show()
                // because AlertDialog creates its buttons only then.
                visibility = View.GONE
                }
            // When the scope is inactive or verification has already finished, no check is made.
            if (!scope.isActive || MainActivity.verificationDone) return
            var result = withContext(Dispatchers.Main) {
                RegistrationFetcher(this@apply).fetch() // returns Pair<Boolean,String?>
            }
            // result.second = error message or null
            while (true) {
                if (result.second == null && !result.first) {
                    this.agreementDialog?.dismiss()
                    return
                }
                if (ui) {
                    if(result.first){
                        Toast.makeText(activity, "设备已注册", Toast.LENGTH_SHORT).show()
                        this.agreementDialog?.dismiss()
                    }else{
                        (this.agreementDialog as? AlertDialog)?.setTitle("检测失败")
                        // The spinner is hidden so the error text takes its place in the dialog.
                        progressBar.visibility = View.GONE
                        (this.agreementDialog as? AlertDialog)?.setMessage("请检查网络并重试\n${result.second}")
                        (this.agreementDialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.visibility = View.VISIBLE
                    }
                    return
                }
                if (!scope.isActive || MainActivity.verificationDone) return
                result = withContext(Dispatchers.Main) {
                    RegistrationFetcher(this@apply).fetch() // returns Pair<Boolean,String?>
                }
            }
        }
    }

    private class RegistrationFetcher(private val activity: MainActivity) {
        suspend fun fetch() = activity.checkDeviceRegistration()
    }
}
