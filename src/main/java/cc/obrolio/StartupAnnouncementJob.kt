package cc.obrolio

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.security.ServerUrls
import cc.axyz.obrolio.security.SignatureUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.joinPath

class StartupAnnouncementJob(private val activity: MainActivity) {
    suspend fun run() {
        delay(200)
        withContext(Dispatchers.IO) {
            VersionCheckTask(activity).run()
        }
    }

    class VersionCheckTask(private val activity: MainActivity) {
        fun run() {
            val body = JSONObject()
            val pkgInfoStr: JSONObject = try {
                val packageManager = activity.packageManager
                val packageName = activity.packageName
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val versionName = packageInfo.versionName
                val versionCode = packageInfo.versionCode
                JSONObject().apply {
                    put("versionName", versionName)
                    put("versionCode", versionCode)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                JSONObject()
            }

            val isDebug = pkgInfoStr.getString("versionName").contains("-debug")
            if (isDebug) {
                return
            }

            body.put("version", pkgInfoStr)

            // 获取设备信息
            val deviceId = DeviceConfig.deviceId
            val deviceInfo = DeviceConfig.buildDeviceReport(activity)
            body.put("device_info", deviceInfo)

            // 获取签名信息
            val signature = SignatureUtils.getSignatureHash(activity)
            body.put("signature", signature)

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
            body.put("new_version", !sharedPref.contains("3.0.0.2"))

            // 获取主备服务器列表
            val baseUrls = ServerUrls.urls

            // The loop below always assigns res at least once, so reading it after the loop never
            // hits an uninitialized lateinit.
            lateinit var res: Network.HttpResponse
            // 尝试主备服务器
            for (i in 0..1) {
                val baseUrl = baseUrls[i]
                val timeout = Network.HttpConfig.timeout

                res = Network.HttpClient.post(
                    baseUrl.joinPath("/api/weixin/obrolio/info"),
                    body.toString()
                )
                if (res.success && res.code == 200) {
                    break
                }
            }

            val response = res
            if (response.success && response.code == 200) {
                val json = JSONObject(response.body)
                val deviceId = DeviceConfig.deviceId

                // The preference is written before checking for an announcement, so a reply
                // without one still turns new_version off for later runs.
                sharedPref.edit().putBoolean("3.0.0.2", true).apply()
                if (json.has("announcement")) {
                    val announcement = json.getString("announcement")
                    val htmlAsSpanned: Spanned =
                        Html.fromHtml(announcement, Html.FROM_HTML_MODE_COMPACT)
                    activity.runOnUiThread {
                        // The dialog is posted after a delay and a network round trip, so the
                        // activity may already be closing; in that case nothing is shown.
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        val builder = AlertDialog.Builder(activity).apply {
                            setTitle("公告")
                            setMessage(htmlAsSpanned)
                            setPositiveButton("关闭") { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
                        }
                        // Setting LinkMovementMethod on the message TextView lets links in the
                        // announcement HTML be tapped.
                        builder.show().findViewById<TextView>(android.R.id.message)
                            ?.let { it.movementMethod = LinkMovementMethod.getInstance() }
                    }
                }
            }
        }
    }

}
