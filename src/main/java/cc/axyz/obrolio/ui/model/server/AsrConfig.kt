/*
 * Groups the settings of each listed speech-recognition service into one object, nesting each
 * under a JSON key such as AliyunASR so that Gson builds the whole tree in one parse.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Each default builds a new detail object, so a config without a given service key still holds a
 * filled entry for it.
 */
@Keep
data class AsrConfig(
    @SerializedName("FunASR") val funAsr: FunAsrDetail = FunAsrDetail(),
    @SerializedName("FunASRServer") val funAsrServer: FunAsrServerDetail = FunAsrServerDetail(),
    @SerializedName("SherpaASR") val sherpaAsr: SherpaAsrDetail = SherpaAsrDetail(),
    @SerializedName("DoubaoASR") val doubaoAsr: DoubaoAsrDetail = DoubaoAsrDetail(),
    @SerializedName("TencentASR") val tencentAsr: TencentAsrDetail = TencentAsrDetail(),
    @SerializedName("AliyunASR") val aliyunAsr: AliyunAsrDetail = AliyunAsrDetail(),
    @SerializedName("BaiduASR") val baiduAsr: BaiduAsrDetail = BaiduAsrDetail()
)
