/*
 * Re-checks a settings-page permission after the user returns and reports it to the helper's
 * current callback. onItemsRemoved means it is now allowed and onItemsAdded means it is still
 * missing. The ActivityResult itself is ignored, and only the live state counts.
 */
package cc.obrolio

import android.Manifest
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatActivity
import cc.axyz.obrolio.utils.Utils

class SettingsResultCallback(
    private val mode: Int,
    private val activity: AppCompatActivity,
    private val helper: PermissionHelper,
) : ActivityResultCallback<ActivityResult> {

    /**
     * The two secondary constructors differ only in argument order: (helper, activity) selects
     * mode 0, the overlay check, and (activity, helper) selects mode 1, the installed-apps check.
     */
    constructor(helper: PermissionHelper, activity: AppCompatActivity) : this(0, activity, helper)

    constructor(activity: AppCompatActivity, helper: PermissionHelper) : this(1, activity, helper)

    override fun onActivityResult(
        result: ActivityResult
    ) {
        when (mode) {
            0 -> {
                val name = Manifest.permission.SYSTEM_ALERT_WINDOW
                val granted = Settings.canDrawOverlays(activity)
                helper.callback?.let {
                    if (granted) {
                        it.onItemsRemoved(listOf(name))
                    } else {
                        it.onItemsAdded(listOf(name))
                    }
                }
            }
            else -> {
                val name = Manifest.permission.QUERY_ALL_PACKAGES
                val installedApps = Utils.extractor.getInstalledApps(activity)
                // More than three visible apps counts as access, the reverse of the three-or-fewer
                // check in PermissionHelper.
                val hasAccess = installedApps.size > 3
                helper.callback?.let {
                    if (hasAccess) {
                        it.onItemsRemoved(listOf(name))
                    } else {
                        it.onItemsAdded(listOf(name))
                    }
                }
            }
        }
    }
}
