/*
 * Keeps the given button in step with a shortcut-name field. After every edit, an empty field
 * disables the button and puts an error on the field, while any text re-enables the button and
 * clears the error.
 */
package cc.axyz.obrolio.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

public final class ShortcutNameWatcher implements TextWatcher {
    public final Button button;

    public final EditText editText;

    public ShortcutNameWatcher(Button button, EditText editText) {
        this.button = button;
        this.editText = editText;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // A null editable counts as non-empty here, so the button is enabled in that case.
        boolean isEmpty = editable != null && editable.length() == 0;
        if (isEmpty) {
            this.button.setEnabled(false);
            this.editText.setError("\u8bf7\u8f93\u5165\u5feb\u6377\u65b9\u5f0f\u540d\u79f0");
        } else {
            this.button.setEnabled(true);
            this.editText.setError(null);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no-op
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // no-op
    }
}
