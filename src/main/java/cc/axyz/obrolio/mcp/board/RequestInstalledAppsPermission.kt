package cc.axyz.obrolio.mcp.board

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import cc.obrolio.ObroLioApplication

/**
 * Opens this app's settings page, where the user grants the permission to read the installed
 * apps list.
 */
fun requestInstalledAppsPermission() {
    val context = ObroLioApplication.instance.get()!!
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
