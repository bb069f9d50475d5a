/*
 * Holds Tencent speech recognition settings, read by Gson from JSON: the type, the app id, the
 * secret id and key, and an output directory.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TencentAsrDetail(
    @SerializedName("type") val type: String = "tencent",
    @SerializedName("appid") val appId: String = "你的腾讯语音合成服务appid",
    @SerializedName("secret_id") val secretId: String = "你的腾讯语音合成服务secret_id",
    @SerializedName("secret_key") val secretKey: String = "你的腾讯语音合成服务secret_key",
    @SerializedName("output_dir") val outputDir: String = "tmp/"
)
