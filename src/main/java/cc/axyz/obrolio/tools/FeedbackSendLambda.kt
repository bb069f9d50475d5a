/*
 * Builds a JSON report of app version, device info, a preference flag and the given feedback, then
 * posts it to each server in ServerUrls.urls in turn and returns the response.
 */
package cc.axyz.obrolio.tools

import android.content.pm.PackageManager
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.security.ServerUrls
import cc.obrolio.Network.HttpClient
import cc.obrolio.Network.HttpResponse
import org.json.JSONObject

internal class FeedbackSendLambda(private val reporter: FeedbackReporter, private val feedback: JSONObject) {
    suspend operator fun invoke(): HttpResponse {

        val context = reporter.context
        // A failed version lookup is not fatal: the report then carries an empty version object.
        val version = try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            JSONObject().apply {
                put("versionName", pInfo.versionName)
                put("versionCode", pInfo.versionCode)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            JSONObject()
        }

        val deviceInfo = DeviceConfig.buildDeviceReport(context)

        val data = JSONObject().apply {
            put("version", version)
            put("device_info", deviceInfo)
            put("new_version", !PreferenceManager.getDefaultSharedPreferences(context).contains("3.0.0.2"))
            put("feedback", feedback)
        }

        lateinit var res: HttpResponse

        // Stops at the first success with code 200; otherwise the response from the last URL is
        // returned.
        for (u in ServerUrls.urls) {
            res = HttpClient.post(u + "/api/weixin/obrolio/feedback", data.toString())
            if (res.success && res.code == 200) {
                break
            }
        }
        return res
    }
}
