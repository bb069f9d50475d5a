package cc.axyz.obrolio.tools

import okhttp3.OkHttpClient

/**
 * Where photos are sent to be explained. The server hands url and token over in the MCP
 * initialize request; until then url is null and explaining fails with a message.
 */
class ExplainSettings {
    var url: String? = null
        private set
    var token: String? = null
        private set
    val client: OkHttpClient = OkHttpClient.Builder().apply(OkHttpConfigurator).build()

    fun update(url: String, token: String?) {
        this.url = url
        this.token = token
    }
}
