/*
 * Shows a long toast asking for the modify-system-settings permission, then opens that settings
 * page.
 */
package cc.axyz.obrolio.mcp.board

import android.widget.Toast
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.utils.Utils

suspend fun openWriteSettingsCoroutine(context: ObroLioApplication) {
    Toast.makeText(context, "请先授予修改系统设置权限", Toast.LENGTH_LONG).show()
    Utils.extractor.openWriteSettingsPage(context)
}
