/*
 * Carries speech-recognition settings for a Doubao backend, which Gson serializes under the JSON
 * names given in each SerializedName.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor, and Gson keeps these
 * defaults for any key missing from the JSON.
 */
@Keep
data class DoubaoAsrDetail(
    @SerializedName("type") val type: String = "doubao",
    @SerializedName("appid") val appId: String = "你的火山引擎语音合成服务appid",
    @SerializedName("access_token") val accessToken: String = "你的火山引擎语音合成服务access_token",
    @SerializedName("cluster") val cluster: String = "volcengine_input_common",
    @SerializedName("boosting_table_name") val boostingTableName: String = "（选填）你的热词文件名称",
    @SerializedName("correct_table_name") val correctTableName: String = "（选填）你的替换词文件名称",
    @SerializedName("output_dir") val outputDir: String = "tmp/"
)
