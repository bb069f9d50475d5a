/*
 * Lets callers inspect and drive the Live2D model held by EmojiRecorder.instance: a JSON status
 * snapshot, model switching and reloading, motion and expression playback, and custom parameter
 * overrides parsed from JSON arrays. Every model call targets getModel(0) and does nothing, or
 * returns -1, when the recorder or model is absent. Each customParams change is made inside
 * synchronized(parameterLock).
 */
package cc.axyz.obrolio.rpc.model

import cc.axyz.obrolio.security.DeviceConfig
import com.google.gson.Gson
import com.live2d.sdk.cubism.framework.CubismFramework
import live2d.EmojiRecorder
import live2d.GestureRecorder
import live2d.ParamValue
import org.json.JSONArray

class Live2D {
    /**
     * Snapshot serialized by getInfo; because Gson skips null fields by default, fields stay out
     * of the JSON when no recorder or model is loaded.
     */
    data class Info(
        val live2dShow: Boolean,
        val modelDirs: Array<String>?,
        val currentModelName: String?,
        val allMotions: Map<String, IntArray>?,
        val allExpressions: Array<String>?
    )

    companion object {
        /**
         * Reloads first, so the returned JSON reflects the reloaded state.
         */
        fun refreshModel(): String {
            EmojiRecorder.instance?.reload()
            return this.getInfo()
        }

        @JvmStatic
        fun getInfo(): String {
            val live2dShow = DeviceConfig.live2dEnabled.get()
            val modelDirs = EmojiRecorder.instance?.modelDirs?.toTypedArray()
            val currentModelName = EmojiRecorder.instance?.currentModelName
            val motions = EmojiRecorder.instance?.getModel(0)?.allMotions
            val expressions = EmojiRecorder.instance?.getModel(0)?.expressions?.keys?.toTypedArray()
            val info = Info(
                live2dShow = live2dShow,
                modelDirs = modelDirs,
                currentModelName = currentModelName,
                allMotions = motions,
                allExpressions = expressions
            )
            return Gson().toJson(info)
        }

        /**
         * The name is stored even without a recorder; only when one exists is the updater marked
         * dirty.
         */
        fun switchModel(modelName: String) {
            EmojiRecorder.nextModelName = modelName
            if (EmojiRecorder.instance != null) {
                EmojiRecorder.nextModelName = modelName
                GestureRecorder.instance().updater.dirty = true
            }
        }

        /**
         * The return inside apply exits startMotion with playMotion's result, so -1 is reached
         * only without a recorder or model.
         */
        fun startMotion(group: String, number: Int, priority: Int): Int {
            EmojiRecorder.instance?.getModel(0)?.apply {
                return playMotion(group, number, priority, null, null)
            }
            return -1
        }
        fun startExpression(expressionID: String): Int {
            EmojiRecorder.instance?.getModel(0)?.apply {
                return playExpression(expressionID)
            }
            return -1
        }

        /**
         * Expects objects with "id" and "value", e.g. [{"id":"ParamAngleX","value":30}] stores
         * 30.0f under "ParamAngleX", replacing any earlier entry; a missing key throws, leaving
         * earlier entries applied.
         */
        fun addCustomUpdateParam(jsonArray: String) {
            val params = JSONArray(jsonArray)
            for (i in 0 until params.length()) {
                val p = params.getJSONObject(i)
                EmojiRecorder.instance?.getModel(0)?.apply {
                    val name = p.getString("id")
                    val value = p.getDouble("value").toFloat()
                    synchronized(parameterLock) {
                        customParams[name] = ParamValue().also {
                            it.id = CubismFramework.getIdManager().getId(name)
                            it.value = value
                        }
                    }
                }
            }
        }

        /**
         * Only each object's "id" is read; value fields are ignored.
         */
        fun removeCustomUpdateParam(jsonArray: String) {
            val params = JSONArray(jsonArray)
            for (i in 0 until params.length()) {
                val p = params.getJSONObject(i)
                EmojiRecorder.instance?.getModel(0)?.apply {
                    val name = p.getString("id")
                    synchronized(parameterLock) {
                        customParams.remove(name)
                    }
                }
            }
        }
    }
}
