/*
 * Builds a plugin's settings screen at runtime from a JSON schema passed in the fragment
 * arguments, and saves it when the user taps the save button. onCreateView checks the layout and
 * wraps it in binding. onViewCreated reads the plugin name, title and "Settings" JSON, then fills
 * the main layout with one section view per schema section and one control per item. Each control
 * is tagged with the item key and gets a listener built around the shared ConfigItemViewCreator.
 * That creator becomes uiBuilder only after every item is built, and the save button checks
 * uiBuilder before it saves.
 */
package cc.axyz.obrolio.fragment

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import bindings.ActivityBinding
import cc.obrolio.R
import cc.axyz.obrolio.plugin.config.model.ConfigSchema
import cc.axyz.obrolio.plugin.config.ui.CheckBoxGroupListener
import cc.axyz.obrolio.plugin.config.ui.CompoundCheckListener
import cc.axyz.obrolio.plugin.config.ui.ConfigItemViewCreator
import cc.axyz.obrolio.plugin.config.ui.RadioSelectionListener
import cc.axyz.obrolio.plugin.config.ui.SliderChangeListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson
import kotlinx.coroutines.launch

class PluginSettingFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so the `!!` reads in onViewCreated rely on
     * being called between the two.
     */
    var binding: ActivityBinding? = null
    /**
     * Stays null unless a "Settings" schema was parsed and every item built, so save is a no-op
     * when there is no schema.
     */
    var uiBuilder: ConfigItemViewCreator? = null
    lateinit var pluginName: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_plugin_setting, container, false)
        // Holds the ID being looked up, so the exception below names the first view that is
        // absent; if save exists but mainLayout does not, the message names mainLayout.
        var missingId = R.id.save
        val button = ViewBindings.findChildViewById<MaterialButton>(view, R.id.save)
        if (button != null) {
            missingId = R.id.mainLayout
            val layout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.mainLayout)
            if (layout != null) {
                val root = view as LinearLayout
                binding = ActivityBinding(root, button, layout, 8)
                return root
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = context
        val arguments = arguments
        // With no context or arguments, no controls are built, but the save listener below is
        // still attached.
        if (context != null && arguments != null) {
            arguments.getString("PluginName")?.let { pluginName = it }
            arguments.getString("PluginTitle")?.also { activity?.setTitle(it) }

            arguments.getString("Settings")?.also {
                // The whole settings UI is derived from this parsed schema; malformed JSON makes
                // Gson throw here.
                val schema = Gson().fromJson(it, ConfigSchema::class.java)
                val constructor = ConfigItemViewCreator(context, schema)
                (binding!!.secondView as LinearLayout).run {
                    // Clears earlier content so building the view again does not append a second
                    // copy of the sections.
                    removeAllViews()

                    for (section in schema.sections) {
                        val sectionView = constructor.createView("section").also { addView(it) }
                        sectionView.findViewById<MaterialTextView>(R.id.title).text = section.title
                        // Empties the section's item container before this item loop appends
                        // controls to it.
                        sectionView.findViewById<LinearLayout>(R.id.items).removeAllViews()
                        // Dispatches on the item type; any type not listed below throws
                        // IllegalArgumentException and stops the screen from being built.
                        for (item in section.items) when (item.type) {
                            "text" -> constructor.createEditField(item).also {
                                sectionView.findViewById<LinearLayout>(R.id.items).addView(it)
                            }
                            "number" -> constructor.createEditField(item).also {
                                it.findViewById<EditText>(R.id.et_value).apply {
                                    tag = item.key
                                    inputType = InputType.TYPE_CLASS_NUMBER
                                }
                                sectionView.findViewById<LinearLayout>(R.id.items).addView(it)
                            }
                            "single_choice" -> constructor.createView("radio").also {
                                it.findViewById<MaterialTextView>(R.id.dart5).text = item.title
                                it.findViewById<MaterialRadioButton>(R.id.radio).apply {
                                    // The first option goes into the radio button already in the
                                    // layout; an options list that is non-null but empty makes
                                    // first() throw.
                                    text = item.options?.first()
                                    // The default is an option index: with options [a, b, c] and
                                    // default 2, only "c" is checked; a non-number default leaves
                                    // every option unchecked.
                                    isChecked = item.default is Number && (item.default as Number).toInt() == 0
                                }
                                val groupView = it.findViewById<RadioGroup>(R.id.group).apply {
                                    tag = item.key
                                    // Starts at index 1 because index 0 already uses the layout's
                                    // own button.
                                    item.options?.forEachIndexed { idx, value ->
                                        if (idx == 0) return@forEachIndexed
                                        val buttonItem = constructor.createView("radio_button") as MaterialRadioButton
                                        buttonItem.text = value
                                        buttonItem.isChecked = item.default is Number && idx == (item.default as Number).toInt()
                                        addView(buttonItem)
                                    }
                                }
                                // Attached after the buttons are checked, so the default selection
                                // does not fire it.
                                groupView.setOnCheckedChangeListener(RadioSelectionListener(constructor, item))
                                sectionView.findViewById<LinearLayout>(R.id.items).addView(it)
                            }
                            "multi_choice" -> (constructor.createView("check") as LinearLayout).also {
                                it.tag = item.key
                                // Default indices taken from a list default, skipping non-numbers:
                                // [0, 2.0, "x"] gives [0, 2].
                                val optionValues = mutableListOf<Int>()
                                (item.default as? List<*>)?.forEach { mark ->
                                    (mark as? Number)?.let { optionValues.add(it.toInt()) }
                                }
                                it.findViewById<MaterialTextView>(R.id.label).text = item.title

                                /**
                                 *	多选框逻辑
                                 *	optionValues 保存默认选中的选项下标
                                 *	第一个选项使用布局中已有的复选框
                                 */
                                it.findViewById<MaterialCheckBox>(R.id.checkbox).apply {
                                    text = item.options?.first()
                                    isChecked = optionValues.contains(0)
                                }
                                /**
                                 *	多选框每次变化后的回调
                                 *	constructor 当前构造参数
                                 *	item 当前item
                                 *	it 当前多选group
                                 */
                                val checkBoxGroupListener = CheckBoxGroupListener(constructor, item, it)
                                // Every added checkbox shares one listener with the first
                                // checkbox, and each one's checked state is set before the
                                // listener is added, so defaults do not fire it.
                                item.options?.forEachIndexed { idx, value ->
                                    if (idx == 0) return@forEachIndexed
                                    val checkBoxItem = constructor.createView("check_box") as MaterialCheckBox
                                    checkBoxItem.text = value
                                    checkBoxItem.isChecked = optionValues.contains(idx)
                                    checkBoxItem.addOnCheckedStateChangedListener(checkBoxGroupListener)
                                    it.addView(checkBoxItem)
                                }
                                // Added only after the loop, once the first box's default state is
                                // set.
                                it.findViewById<MaterialCheckBox>(R.id.checkbox).addOnCheckedStateChangedListener(checkBoxGroupListener)
                                sectionView.findViewById<LinearLayout>(R.id.items).addView(it)
                            }
                            "switch" -> constructor.createView("switcher" ).also {
                                it.findViewById<MaterialTextView>(R.id.switch_title).text = item.title
                                it.findViewById<SwitchMaterial>(R.id.switcher).apply {
                                    tag = item.key
                                    // Any non-Boolean default, including null, shows the switch
                                    // off.
                                    isChecked = item.default as? Boolean ?: false
                                    // Added after isChecked so the default does not fire the
                                    // listener.
                                    setOnCheckedChangeListener(CompoundCheckListener(constructor, item))
                                }
                                sectionView.findViewById<LinearLayout>(R.id.items).addView(it)
                            }
                            "slider" -> (constructor.createView("slider") as LinearLayout).also {
                                it.findViewById<MaterialTextView>(R.id.caption).apply {
                                    // Shows the title with the whole-number default, for example
                                    // "Speed (30)" for default 30.5; a missing default shows 0.
                                    text = "${item.title} (${((item.default as? Number)?.toInt()) ?: 0})"
                                }
                                it.findViewById<Slider>(R.id.slider).apply {
                                    tag = item.key
                                    // Without min, max or step the slider runs from 0 to 100 in
                                    // steps of 1.
                                    valueFrom = item.min?.toFloat() ?: 0f
                                    valueTo = item.max?.toFloat() ?: 100f
                                    // Set after the bounds so the default is checked against this
                                    // item's range and not the slider's earlier one.
                                    value = (item.default as? Number)?.toFloat() ?: 0f
                                    stepSize = item.step?.toFloat() ?: 1f
                                    // Added last so that setting up the range and value does not
                                    // fire it.
                                    addOnChangeListener(SliderChangeListener(this, item, constructor))
                                }
                                sectionView.findViewById<LinearLayout>(R.id.items).addView(it)
                            }
                            else -> throw IllegalArgumentException("Unknown type: ${item.type}")
                        }
                    }
                }
                // The creator gets the plugin name only after all items exist, and only then is it
                // published as uiBuilder.
                constructor.pluginName = pluginName
                uiBuilder = constructor
            }
        }
        (binding!!.firstView as MaterialButton).setOnClickListener {
            // Runs the save in the fragment's lifecycle scope, so it is cancelled if the fragment
            // is destroyed.
            if (uiBuilder != null) lifecycleScope.launch { SavePluginResultAction.save(this@PluginSettingFragment) }
        }
    }
}
