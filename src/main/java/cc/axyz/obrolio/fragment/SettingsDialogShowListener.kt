/*
 * When the dialog appears, attaches a WakeWordWatcher to its text field, passing in the field, the
 * settings fragment and the positive button.
 */
package cc.axyz.obrolio.fragment

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class SettingsDialogShowListener(
    val dialog: AlertDialog,
    val editText: EditText,
    val fragment: SettingsFragment
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        // -1 is the positive button. It is looked up in onShow because the dialog's buttons exist
        // only once the dialog is shown.
        dialog.getButton(-1).also { button: Button ->
            editText.addTextChangedListener(
                WakeWordWatcher(
                    editText,
                    fragment,
                    button
                )
            )
        }
    }
}
