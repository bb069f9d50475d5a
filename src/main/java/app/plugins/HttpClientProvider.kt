/*
 * Builds a fresh OkHttpClient on each call whose TLS sockets use the trust manager from
 * TrustManagerHolder, then hands the builder to NoOpClientConfigurer before building.
 */
package app.plugins

import cc.axyz.obrolio.security.NoOpClientConfigurer
import cc.axyz.obrolio.security.TrustManagerHolder
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient

/**
 * 创建使用自定义证书信任策略的 OkHttpClient 实例。
 */
object HttpClientProvider : () -> OkHttpClient {

    /**
     * 获取 `OkHttpClient` 实例。
     *
     * @return 配置好的 OkHttpClient 实例。
     */
    override fun invoke() : OkHttpClient = OkHttpClient.Builder().apply {

        // 配置 SSL 证书信任策略
        val trustManager = TrustManagerHolder.trustManager!!
        // The SSL context and the builder share one trust manager; the !! above throws if the
        // holder has none.
        sslSocketFactory(
            SSLContext.getInstance("TLS").apply {
                init(null, arrayOf(trustManager), null)
            }.socketFactory, trustManager
        )

        // 应用客户端配置
        NoOpClientConfigurer.invoke(this)
    }.build()
}
