package cc.axyz.obrolio.fragment

import android.content.Context
import android.widget.Toast
import cc.axyz.obrolio.adapter.model.Live2DModel

class ModelSelectListener(
    private val fragment: Live2DListFragment,
    private val context: Context
) : (Live2DModel) -> Unit {

    override fun invoke(model: Live2DModel) {
        // Nothing is checked here; the model's dir is assigned as given.
        fragment.currentDir = model.dir
        // The picked row's radio is drawn checked, and the previous row's unchecked.
        fragment.adapter.selectPosition(fragment.indexOfModel(model))
        Toast.makeText(context,"切换到${model.name}", Toast.LENGTH_SHORT).show()
    }
}
