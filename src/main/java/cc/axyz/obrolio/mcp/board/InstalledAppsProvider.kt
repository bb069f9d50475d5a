/*
 * Lists, launches and stops installed apps, and caches the user apps as (package name, label)
 * pairs. refreshAppList decides when to fill or clear that cache. It treats two or fewer apps as a
 * sign that the app-list permission is missing.
 */
package cc.axyz.obrolio.mcp.board

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InstalledAppsProvider : BoardFeature {
    //已安装APP列表，AppPackage,AppName
    @JvmField
    var cachedApps: List<Pair<String, String>> = emptyList()

    fun getUserApps(): ArrayList<Pair<String, String>> {
        // The !! throws if the application reference has already been cleared.
        val context = ObroLioApplication.instance.get()!!
        val pm = context.packageManager
        return Utils.extractor.getInstalledApps(context)
            .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
            .mapTo(ArrayList()) { it.packageName to it.loadLabel(pm).toString() }
    }

    /**
     * Starts the app's launcher activity; an app without one throws.
     */
    fun launchApp(packageName: String) {
        val context = ObroLioApplication.instance.get()!!
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: throw IllegalStateException("No launch intent for $packageName")
        // NEW_TASK is needed because the activity is started from an application context rather
        // than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Only background processes can be ended without system rights.
     */
    fun stopApp(packageName: String) {
        val context = ObroLioApplication.instance.get()!!
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.killBackgroundProcesses(packageName)
    }

    suspend fun refreshAppList(needsReauth: Boolean): Pair<Boolean, String?> {
        if (needsReauth) {
            // A cache with two or fewer entries is fetched again. A larger cache is reused as it
            // is.
            if (cachedApps.size <= 2) {
                cachedApps = getUserApps()
            }
            // If the fetch still returns at most two apps, the permission request runs on the main
            // thread and the call returns false with a prompt message.
            if (cachedApps.size <= 2) {
                withContext(Dispatchers.Main) {
                    requestInstalledAppsPermission()
                }
                return false to "请授予《获取应用列表》权限"
            }
        } else {
            // Passing false clears the cache, so the next call with true fetches the list again.
            cachedApps = emptyList()
        }
        return true to null
    }
}
