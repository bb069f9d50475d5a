/*
 * Collects an activation code in a dialog and checks it against the UUID pattern on every edit and
 * again on the button tap. A valid code goes to a SettingsFragmentHolder through onActivate. The
 * holder comes from the constructor, or else from the parent fragment in onAttach, and onDetach
 * drops it. The view fields are assigned only in onCreateDialog, so nothing may touch them before
 * the dialog is built.
 */
package cc.axyz.obrolio.fragment

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cc.obrolio.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.regex.Pattern

/**
 * 激活码输入对话框
 */
class ActivationDialogFragment(
    private val code:String = "",
    private var listener:SettingsFragmentHolder?=null
) : DialogFragment() {

    private lateinit var textInputLayoutActivationCode: TextInputLayout
    private lateinit var editTextActivationCode: TextInputEditText
    lateinit var buttonActivate: MaterialButton
    lateinit var progressBar: ProgressBar
    lateinit var messageView: TextView

    // UUID格式验证正则表达式
    private val uuidPattern = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // 如果构造函数没有设置监听器，尝试从父Fragment获取
        if (listener == null) {
            // A listener passed to the constructor wins. The parent is checked only when none was
            // given, and if it isn't a holder, attach fails with a RuntimeException.
            val locListener = this.parentFragment
            if (locListener is SettingsFragmentHolder) {
                listener = locListener
            } else {
                throw RuntimeException("$context must implement ActivationDialogListener or parentFragment must implement ActivationDialogListener")
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.dialog_activation_code, null)

        // 初始化视图
        textInputLayoutActivationCode = view.findViewById(R.id.activation_code_layout)
        editTextActivationCode = view.findViewById(R.id.activation_code_input)
        buttonActivate = view.findViewById(R.id.activate_button)
        progressBar = view.findViewById(R.id.progress_bar)
        messageView = view.findViewById(R.id.message_view)

        // The prefilled code is set before the watcher is added, so it isn't flagged until the
        // user edits it or taps the button.
        editTextActivationCode.setText(this.code)

        editTextActivationCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Validating on each keystroke means clearing the field shows the empty-code error
                // at once.
                validateCode(s.toString().trim { it <= ' ' })
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // 设置按钮监听器
        buttonActivate.setOnClickListener {
            val code = editTextActivationCode.getText().toString().trim { it <= ' ' }
            // The code is checked again at tap time because the field may hold text that never
            // went through the watcher, such as the prefilled code.
            if (!validateCode(code)) {
                return@setOnClickListener
            }

            progressBar.visibility = View.VISIBLE
            // Disabling the button blocks a second onActivate call while one is in progress.
            buttonActivate.isEnabled = false
            listener?.onActivate(code)
        }

        // 创建对话框
        var builder =
            MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .setCancelable(false)

        return builder.create()
    }

    // What MultiModeTextWatcher (mode 0) hands on: the code as typed, checked as the field's own watcher does.
    fun onInputTextChanged(text: String) {
        // The result is dropped, so this only updates the error shown under the field.
        validateCode(text.trim { it <= ' ' })
    }

    /**
     * 验证激活码格式，并在输入框上显示错误
     * @param code 激活码
     * @return 是否有效
     */
    private fun validateCode(code: String): Boolean {
        // The empty check comes first so a blank field gets its own message instead of the format
        // error.
        if (code.isEmpty()) {
            textInputLayoutActivationCode.setError("激活码不能为空")
            return false
        }
        // Requires 8-4-4-4-12 hex digits in either case, joined by hyphens. For example,
        // 123e4567-e89b-12d3-a456-426614174000 passes, but the same digits without hyphens fail.
        if (!uuidPattern.matcher(code).matches()) {
            textInputLayoutActivationCode.setError("激活码格式不正确 (UUID格式)")
            return false
        }
        // Passing null clears any earlier error once the code is valid.
        textInputLayoutActivationCode.setError(null)
        return true
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the holder lets a later attach look it up again, and the click handler's safe
        // call makes a tap after detach do nothing.
        listener = null
    }
}
