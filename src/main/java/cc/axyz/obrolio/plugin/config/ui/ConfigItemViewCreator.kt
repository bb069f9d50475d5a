/*
 * Builds Android views for plugin config items. createView maps a type string to one view, mostly
 * by inflating dialog_edit_value into a throwaway LinearLayout and taking one child by id, while
 * check_box and radio_button are built in code; the result is then detached. createEditField
 * starts from the "edit" view and fills in the hint, the initial text and a ConfigTextWatcher that
 * holds this creator, the item and a weak reference to the field. pluginName is lateinit, so it
 * must be assigned before the save functions read it.
 */
package cc.axyz.obrolio.plugin.config.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import cc.obrolio.R
import cc.axyz.obrolio.plugin.config.model.ConfigItem
import cc.axyz.obrolio.plugin.config.model.ConfigSchema
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.lang.ref.WeakReference

/**
 * 配置项视图创建器
 */
class ConfigItemViewCreator(
    private val context: Context,
    private val schema: ConfigSchema,
) {
    /**
     * The constructor does not set this; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pluginName: String

    /**
     * Each inflating branch inflates a fresh copy of the layout, so every call returns a new view;
     * an unrecognised type throws IllegalArgumentException.
     */
    fun createView(type: String): View {
        val view =
            when (type) {
                "edit" ->
                    LayoutInflater
                        .from(context)
                        .inflate(R.layout.dialog_edit_value, LinearLayout(context))
                        .findViewById<View>(R.id.til_key)
                "check" -> LayoutInflater
                    .from(context)
                    .inflate(R.layout.dialog_edit_value, LinearLayout(context))
                    .findViewById<View>(R.id.s_bool)
                "check_box" -> MaterialCheckBox(context).apply {
                    // These views come from no layout, so a generated id gives them one that does
                    // not clash with resource ids.
                    id = View.generateViewId()
                    // Full width and content height, given as LinearLayout params.
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                }
                "radio" -> LayoutInflater
                    .from(context)
                    .inflate(R.layout.dialog_edit_value, LinearLayout(context))
                    .findViewById<View>(R.id.rb_radio)
                "radio_button" -> MaterialRadioButton(context).apply {
                    id = View.generateViewId()
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                }
                "switcher" -> LayoutInflater
                    .from(context)
                    .inflate(R.layout.dialog_edit_value, LinearLayout(context))
                    .findViewById<View>(R.id.s_switcher)
                "slider" -> LayoutInflater
                    .from(context)
                    .inflate(R.layout.dialog_edit_value, LinearLayout(context))
                    .findViewById<View>(R.id.s_slider)
                "section" -> LayoutInflater
                    .from(context)
                    .inflate(R.layout.dialog_edit_value, LinearLayout(context))
                    .findViewById<View>(R.id.container)
                else -> throw IllegalArgumentException("Unknown type: $type")
            }
        // detach from the temporary parent
        (view.parent as ViewGroup?)?.removeAllViews()
        return view
    }

    /**
     * findViewById also matches the view it is called on, so til_key is found whether the "edit"
     * view is that layout itself or contains it; et_value must be inside it.
     */
    fun createEditField(item: ConfigItem): View {
        val view = createView("edit")
        view.findViewById<TextInputLayout>(R.id.til_key).apply {
            hint = item.title
        }
        view.findViewById<TextInputEditText>(R.id.et_value).apply {
            // The field carries the item's key as its tag.
            tag = item.key
            // A null default leaves the field empty; otherwise the default's toString is shown, so
            // a default of 3 shows "3".
            setText(item.default?.toString() ?: "")
            // A weak reference means the watcher does not strongly hold the field it is attached
            // to.
            val target = WeakReference<android.widget.EditText>(this)
            // The listener is added after setText, so filling in the default does not reach the
            // watcher.
            addTextChangedListener(ConfigTextWatcher(this@ConfigItemViewCreator, item, target))
        }
        return view
    }
}
