/*
 * Answers OkHttp authentication challenges by retrying a request that got 401 with the same
 * request plus a Basic Authorization header.
 */
package cc.axyz.obrolio.utils

import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class BasicAuthenticator() : Authenticator {
    private val username = ""
    private val password = ""
    override fun authenticate(route: Route?, response: Response): Request? {
        // 只处理401未授权状态
        return if (response.code == 401) {
            val credential = Credentials.basic(username, password)
            response.request.newBuilder()
                .header("Authorization", credential)
                .build()
        } else {
            // Returning null tells OkHttp not to retry, so any other status, such as 407 from a
            // proxy, is passed back unchanged.
            null
        }
    }
}
