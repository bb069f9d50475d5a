/*
 * Gson model whose only field, serialized as type, defaults to nointent.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class NoIntentDetail(
    @SerializedName("type")
    val type: String = "nointent",
)
