/*
 * Groups three intent option sets under their JSON keys; each defaults to a fresh instance built
 * from its own defaults.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IntentConfig(
    @SerializedName("nointent")
    val noIntent: NoIntentDetail = NoIntentDetail(),
    @SerializedName("intent_llm")
    val intentLlm: IntentLlmDetail = IntentLlmDetail(),
    @SerializedName("function_call")
    val functionCall: FunctionCallDetail = FunctionCallDetail()
)
