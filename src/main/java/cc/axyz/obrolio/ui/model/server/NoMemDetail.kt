/*
 * Gson model whose only field, serialized as type, defaults to nomem.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class NoMemDetail(
    @SerializedName("type")
    val type: String = "nomem",
)
