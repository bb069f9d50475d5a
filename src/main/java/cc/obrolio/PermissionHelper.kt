/*
 * Requests runtime and settings-page permissions and reports the outcome to one shared
 * ListListener slot. requestPermissions shows a dialog listing the explanations as soon as any
 * name is not granted. The overlay, notification and installed-apps requests either launch a
 * registered launcher or report success at once through onItemsRemoved. Launcher results return
 * through PermissionLauncherCallback and SettingsResultCallback, which read the same callback
 * field, so each request stores its listener before launching.
 */
package cc.obrolio

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

/**
 * Must be constructed while the activity is being created, because registerForActivityResult
 * throws once the activity has started.
 */
class PermissionHelper(activity: AppCompatActivity) {

    /**
     * Held weakly so the helper does not keep a destroyed activity alive.
     */
    private val activityRef = WeakReference(activity)
    // 注册启动器 / Register launcher
    private val singlePermissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),PermissionLauncherCallback(this, 1)
    )

    // 注册多权限请求启动器 / Register multiple permission request launcher
    val multiplePermissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),PermissionLauncherCallback(this,0)
    )

    // 注册启动器 / Register launcher
    private val overlaySettingsLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),SettingsResultCallback(this, activity)
    )

    // 注册启动器 / Register launcher
    private val queryPackagesLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),SettingsResultCallback(activity, this)
    )

    /**
     * Prefixed to the dialog text built in requestPermissions.
     */
    var message = ""

    fun requestOverlayPermission(context: Context,callback: ListListener) {
        // Stored before launching because SettingsResultCallback mode 0 reads helper.callback when
        // the settings screen returns.
        this.callback = callback
        if (!Settings.canDrawOverlays(context)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}")
            )
            overlaySettingsLauncher.launch(intent)
        } else {
            this.callback?.onItemsRemoved(listOf(Manifest.permission.SYSTEM_ALERT_WINDOW))
        }
    }

    /**
     * POST_NOTIFICATIONS exists from API 33; granted (or older) reports onItemsRemoved at once.
     */
    fun requestNotificationPermission(context: Context, callback: ListListener) {
        this.callback = callback
        if (android.os.Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            singlePermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            callback.onItemsRemoved(listOf(Manifest.permission.POST_NOTIFICATIONS))
        }
    }

    /**
     * The installed-apps list needs the user's consent on the app's settings page; the result
     * arrives through SettingsResultCallback mode 1. When the apps are already visible, the
     * callback is told at once.
     */
    fun requestQueryPackagesPermission(context: Context, callback: ListListener) {
        this.callback = callback
        // Three or fewer visible apps counts as not yet allowed, and SettingsResultCallback mode 1
        // uses the same threshold.
        if (cc.axyz.obrolio.utils.Utils.extractor.getInstalledApps(context).size <= 3) {
            queryPackagesLauncher.launch(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            )
        } else {
            callback.onItemsRemoved(listOf(Manifest.permission.QUERY_ALL_PACKAGES))
        }
    }

    /**
     * This single slot is overwritten by every request, so a later request replaces the listener
     * of one still waiting for its result.
     */
    var callback: ListListener? = null

    companion object{
        fun requestPermissions(
            helper: PermissionHelper,
            permissions: Array<Permission>,
            callback: ListListener? = null
        ): Boolean {
            helper.callback = callback
            val activity = helper.activityRef.get()
            if (activity != null) {
                // Holds every name across all groups, e.g. microphone plus location gives three
                // names, and the dialog buttons receive the whole list.
                val toTypedArray = permissions.flatMap { it.permissions }.toTypedArray().copyOf()
                for (permission in permissions){
                    val names = permission.permissions
                    if (names.isNotEmpty()) {
                        for (perm in names) {
                            // The first ungranted name ends the scan: the dialog lists every
                            // group's explanation, one per line, and the method returns false,
                            // leaving the outcome to the dialog's buttons.
                            if (ContextCompat.checkSelfPermission(
                                    activity, perm
                                ) != PackageManager.PERMISSION_GRANTED) {
                                val inflow = """${helper.message}需要以下权限才能正常使用：
${permissions.joinToString(separator = "\n", transform = PermissionExplanationFunction)}"""
                                // 显示对话框 / Show dialog
                                AlertDialog.Builder(activity)
                                    .setTitle("权限请求")
                                    .setMessage(inflow)
                                    .setPositiveButton("确定", PermissionDialogClickListener(helper, toTypedArray,0))
                                    .setNegativeButton("取消", PermissionDialogClickListener(helper, toTypedArray,1))
                                    .setCancelable(false)
                                    .create()
                                    .show()
                                return false
                            }
                        }
                    }
                }
                // Reached when every name is granted or the groups hold no names, which includes
                // an empty array.
                callback?.onStop()
                return true
            } else {
                // The activity has been collected, so no check or dialog is possible and onStart2
                // is reported instead.
                callback?.onStart2()
                return false
            }
        }
    }
}
