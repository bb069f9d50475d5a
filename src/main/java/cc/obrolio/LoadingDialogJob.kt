/*
 * Shows a blocking progress dialog while a plugin agent is restarted in the background, then
 * reports the result in that dialog. run() builds the dialog and then moves to Dispatchers.IO for
 * StartLoadTask. StartLoadTask stops any current launcher and job, stores a LoadResultCallback in
 * the shared AgentState, and launches PluginMonitorJob tagged with a fresh UUID. The callback
 * returns to the main thread through the activity's lifecycleScope and ShowLoadResultJob. That job
 * dismisses the dialog on success. For a failure matching the current UUID, it shows the error and
 * reveals the hidden confirm button.
 */
package cc.obrolio

import android.app.ProgressDialog
import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import cc.axyz.obrolio.tools.mcp.AgentState
import cc.axyz.obrolio.tools.mcp.PluginMonitorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.CancellationException

class LoadingDialogJob(
    val activity: MainActivity,
    private val selectedItem: String
) {
    /**
     * Creates and shows the dialog before switching to IO, so it must be called on the UI thread.
     */
    suspend fun run() {
        // Show the loading ProgressDialog with its confirm button hidden
        val progressDialog = ProgressDialog(activity).apply {
            setMessage("正在加载: $selectedItem...")
            setCancelable(false)
            setButton(DialogInterface.BUTTON_POSITIVE, "确定", ExitDialogListener(3))
            show()
            val positiveButton = getButton(DialogInterface.BUTTON_POSITIVE)
            // The button stays hidden until a load fails. Because the dialog is not cancelable,
            // the user cannot dismiss it while loading.
            positiveButton.visibility = android.view.View.GONE
        }

        // Run plugin loading on Dispatchers.IO
        withContext(Dispatchers.IO) {
            StartLoadTask(progressDialog, activity).run()
        }
    }

    class StartLoadTask(val progressDialog: ProgressDialog, private val activity: MainActivity) {
        fun run() {
            // Tags this load so that results from an earlier, replaced load can be told apart in
            // the callback.
            val curUuid = UUID.randomUUID().toString()
            AgentState.launcher?.stop()
            AgentState.job?.cancel(CancellationException("stop default agent"))
            // The callback is registered before the new job is launched, so it is in place for
            // that job's result.
            AgentState.callback = LoadResultCallback(activity, progressDialog, curUuid)
            try {
                // Cancelling makes the old job inactive at once, so a new monitor job is normally
                // launched here.
                if (AgentState.job == null || !AgentState.job!!.isActive) {
                    AgentState.active = false
                    // Run PluginMonitor on Dispatchers.IO
                    AgentState.job = CoroutineScope(Dispatchers.IO).launch {
                        PluginMonitorJob(curUuid).run()
                    }
                }
            } catch (ex: Exception) {
                // If the launch throws, the callback is cleared and the error is shown with the
                // button revealed, so the user has a button to press.
                AgentState.callback = null
                progressDialog.setMessage("加载失败\n" + ex.message)
                val positiveButton = progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE)
                positiveButton.visibility = android.view.View.VISIBLE
            }
        }

        class LoadResultCallback(
            private val activity: MainActivity,
            private val progressDialog: ProgressDialog,
            private val curUuid: String
        ) : (String, Boolean, String) -> Unit {
            override fun invoke(uuid: String, success: Boolean, error: String) {
                // 在主线程中更新UI,使用 lifecycleScope 运行在主线程
                activity.lifecycleScope.launch {
                    PostToMainJob(success, progressDialog, activity, uuid, curUuid, error).run()
                }
            }

            class PostToMainJob(
                private val success: Boolean,
                private val progressDialog: ProgressDialog,
                private val activity: MainActivity,
                private val uuid: String,
                private val curUuid: String,
                private val error: String
            ) {
                suspend fun run() {
                    withContext(Dispatchers.Main) {
                        ShowLoadResultJob(
                            success,
                            progressDialog,
                            activity,
                            uuid,
                            curUuid,
                            error
                        ).run()
                    }
                }

                class ShowLoadResultJob(
                    private val success: Boolean,
                    private val progressDialog: ProgressDialog,
                    private val activity: MainActivity,
                    private val uuid: String,
                    private val curUuid: String,
                    private val error: String
                ) {
                    fun run() {
                        // A success closes the dialog whatever its UUID; only failures are
                        // filtered by UUID below.
                        if (success) {
                            AgentState.callback = null
                            progressDialog.dismiss()
                            Toast.makeText(
                                activity.applicationContext,
                                "加载成功",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        } else {
                            // Example: load A (uuid a) is replaced by load B (uuid b). A late
                            // failure reported with a leaves B's dialog and callback untouched.
                            if (uuid == curUuid) {
                                AgentState.callback = null
                                progressDialog.setMessage("加载失败\n" + error)
                                val positiveButton =
                                    progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE)
                                positiveButton.visibility = android.view.View.VISIBLE
                            }
                        }
                    }
                }

            }
        }
    }
}
