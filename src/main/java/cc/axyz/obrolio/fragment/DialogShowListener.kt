/*
 * Starts the dialog with its positive button disabled and hands that button, with the edit text,
 * to a ShortcutNameWatcher.
 */
package cc.axyz.obrolio.fragment

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class DialogShowListener(
    private val dialog: AlertDialog, 
    private val editText: EditText
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        // Dialog buttons only exist once the dialog is shown, so this lookup belongs here.
        val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.isEnabled = false
        
        editText.addTextChangedListener(ShortcutNameWatcher(positiveButton, editText))
    }
}
