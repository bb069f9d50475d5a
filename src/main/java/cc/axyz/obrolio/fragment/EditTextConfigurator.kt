/*
 * Groups four independent callbacks in one class: a preference edit-text binder, an
 * activity-result handler that refreshes the shared AppSingleton, a corner-size operator and a
 * length counter for a TextInputLayout. Only onBindEditText reads mode; the other three behave the
 * same whatever mode is passed.
 */
package cc.axyz.obrolio.fragment

import android.text.Editable
import android.text.InputType
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.preference.EditTextPreference
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.tools.AppSingleton
import com.google.android.material.shape.AbsoluteCornerSize
import com.google.android.material.shape.ClampedCornerSize
import com.google.android.material.shape.CornerSize
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.textfield.TextInputLayout
import java.lang.ref.WeakReference

class EditTextConfigurator(private val mode: Int) : 
        EditTextPreference.OnBindEditTextListener, 
        ActivityResultCallback<Any>, 
        ShapeAppearanceModel.CornerSizeUnaryOperator, 
        TextInputLayout.LengthCounter {

    override fun onBindEditText(editText: EditText) {
        // Mode 0 gives a URI keyboard; every other value, negatives included, masks input as a
        // password. Selecting all on focus lets typing replace the old value at once.
        when (mode) {
            0 -> {
                editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
                editText.setSelectAllOnFocus(true)
            }
            else -> {
                editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                editText.setSelectAllOnFocus(true)
            }
        }
    }

    override fun onActivityResult(result: Any) {
        // Only the cast touches the result; a non-ActivityResult argument throws
        // ClassCastException.
        val activityResult = result as ActivityResult
        val appInstance = ObroLioApplication.instance.get()
        // Creates the singleton lazily. If the application reference is already cleared and none
        // exists yet, refresh cannot run and the exception below is thrown.
        if (appInstance != null && AppSingleton.instance == null) {
            AppSingleton.instance = AppSingleton(WeakReference(appInstance))
        }
        AppSingleton.instance?.refresh()
            ?: throw UninitializedPropertyAccessException("lateinit property instance has not been initialized")
    }

    /**
     * Clamps absolute corner sizes as MaskableFrameLayout does.
     */
    override fun apply(cornerSize: CornerSize): CornerSize {
        return if (cornerSize is AbsoluteCornerSize) ClampedCornerSize.createFromCornerSize(cornerSize) else cornerSize
    }

    override fun countLength(editable: Editable?): Int {
        // A null editable counts as zero characters.
        return editable?.length ?: 0
    }
}
