/*
 * Handles a dialog click: mode 0 launches the permission request, and any other mode passes the
 * permissions to the host's callback, if set.
 */
package cc.obrolio

import android.content.DialogInterface

class PermissionDialogClickListener(val host: PermissionHelper, val permissions: Array<String>, val mode:Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode){
            0->host.multiplePermissionLauncher.launch(permissions)
            else-> host.callback?.onItemsAdded(permissions.toList())
        }
    }
}
