package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * VAD providers; SelectedModuleConfig picks SileroVAD by default.
 */
@Keep
data class VadConfig(
    @SerializedName("SileroVAD") val sileroVad: SileroVadDetail = SileroVadDetail()
)
