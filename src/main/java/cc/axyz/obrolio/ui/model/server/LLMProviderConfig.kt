/*
 * Holds one language-model provider's settings in a single data class. Only type is read-only,
 * defaulting to "openai"; every other property is a nullable var that stays null until assigned,
 * so readers must treat null as not set.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class and its members, so property
 * names stay as written. Equality, hashing and copy cover all constructor properties, mutable ones
 * included.
 */
@Keep
data class LLMProviderConfig(val type: String = "openai", var apiKey: String? = null,
                                                       var model: String? = null,
                             var baseUrl: String? = null,
                             var url: String? = null, var temperature: Float? = null,
                             var maxTokens: Int? = null,
                             var topP: Float? = null,
                             var topK: Int? = null,
                             var frequencyPenalty: Float? = null,


                             var appId: String? = null,
                             var isNocozeLink: Boolean? = null,
                             var memoryId: String? = null,

                             var mode: String? = null,

                             var variables: Map<String, String>? = null,

                             var botId: String? = null,
                             var userId: String? = null,
                             var personalAccessToken: String? = null,

                             var httpProxy: String? = null,
                             var httpsProxy: String? = null,

                             var agentId: String? = null
)
