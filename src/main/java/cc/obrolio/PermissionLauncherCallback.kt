/*
 * Turns permission-launcher results into calls on PermissionHelper's callback. Mode 0 reads a
 * multi-permission map and reports the denied names, or calls onStop when none were denied. Any
 * other mode reads a single Boolean for the notification permission and reports it as removed or
 * added. Nothing happens while host.callback is null.
 */
package cc.obrolio

import android.Manifest
import androidx.activity.result.ActivityResultCallback

class PermissionLauncherCallback<T>(val host: PermissionHelper, val mode:Int) : ActivityResultCallback<T> {
    override fun onActivityResult(result: T) {
        when (mode){
            0->{
                // Mode 0 expects the multiple-permission map, and a mismatched mode fails this
                // cast.
                @Suppress("UNCHECKED_CAST") val permissions = result as Map<String, Boolean>
                host.callback?.let { callback ->
                    val result = permissions.filter { !it.value }.keys
                    if (result.isEmpty()) {
                        callback.onStop()
                    } else {
                        callback.onItemsAdded(result.toList())
                    }
                }
            }else->{
                // Other modes expect a single Boolean for POST_NOTIFICATIONS.
                val isGranted = result as Boolean
                host.callback?.apply {
                    if (isGranted){
                        onItemsRemoved(listOf(Manifest.permission.POST_NOTIFICATIONS))
                    } else{
                        onItemsAdded(listOf(Manifest.permission.POST_NOTIFICATIONS))
                    }
                }
            }
        }
    }
}
