package live2d

import com.live2d.sdk.cubism.framework.id.CubismId

/**
 * A parameter value set from outside (plugins), applied to the model on every update.
 */
class ParamValue {
    var id: CubismId? = null
    var value = 0f
}
