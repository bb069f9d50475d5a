/*
 * Shows a short toast saying that brightness cannot be changed because permission is missing.
 */
package cc.axyz.obrolio.mcp.board

import android.widget.Toast
import cc.obrolio.ObroLioApplication

suspend fun brightnessPermissionToast(context: ObroLioApplication) {
    Toast.makeText(context, "权限不足，无法修改亮度", Toast.LENGTH_SHORT).show()
}
