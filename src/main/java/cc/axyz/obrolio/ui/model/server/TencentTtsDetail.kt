/*
 * Holds Tencent speech synthesis settings, read from JSON: the type, an output directory, the app
 * id, the secret id and key, the region and a numeric voice id.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keys absent from the JSON keep these defaults, because Gson builds the object through the
 * no-argument constructor.
 */
@Keep
data class TencentTtsDetail(
    @SerializedName("type") val type: String = "tencent",
    @SerializedName("output_dir") val outputDir: String = "tmp/",
    @SerializedName("appid") val appId: String = "你的腾讯云AppId",
    @SerializedName("secret_id") val secretId: String = "你的腾讯云SecretID",
    @SerializedName("secret_key") val secretKey: String = "你的腾讯云SecretKey",
    @SerializedName("region") val region: String = "ap-guangzhou",
    @SerializedName("voice") val voice: Int = 101001
)
