/*
 * Lets one TextWatcher type serve two screens: the mode given at construction decides both how
 * target is cast and which callback does any work. In mode 0 only onTextChanged acts; in any other
 * mode only afterTextChanged acts. The type of target must match the mode, or the cast throws
 * ClassCastException on the first edit.
 */
package cc.axyz.obrolio.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Mode 0 forwards the typed text to an {@link ActivationDialogFragment};
 * any other mode validates that an {@link EditText} is not left empty.
 */
public final class MultiModeTextWatcher implements TextWatcher {
    public final int mode;

    /**
     * Held as Object because its type depends on mode: an ActivationDialogFragment for mode 0, an
     * EditText for any other mode.
     */
    public final Object target;

    public MultiModeTextWatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    private final void afterTextChangedHelper(Editable editable) {
    }

    private final void beforeTextChangedHelper(CharSequence charSequence, int start, int count, int after) {
    }

    private final void onTextChangedHelper(CharSequence charSequence, int start, int before, int count) {
    }

    private final void onTextChangedExtraHelper(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (mode) {
            case 0:
                break;
            default:
                // A null editable takes the else branch and clears the error, as non-empty text
                // does; only a zero-length editable sets the error.
                if (editable != null && editable.length() == 0) {
                    ((EditText) target).setError("\u8bf7\u8f93\u5165\u53cd\u9988\u4fe1\u606f");
                } else {
                    ((EditText) target).setError(null);
                }
                break;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (mode) {
            case 0:
                // String.valueOf turns a null sequence into the text "null" rather than throwing.
                String text = String.valueOf(charSequence);
                ((ActivationDialogFragment) target).onInputTextChanged(text);
                break;
            default:
                break;
        }
    }
}
