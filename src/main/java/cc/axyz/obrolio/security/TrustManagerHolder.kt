package cc.axyz.obrolio.security

import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The trust manager every HTTPS client of the app is built with. Null only when the platform
 * offers no X509 trust manager.
 */
object TrustManagerHolder {
    val trustManager: X509TrustManager? by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
    }
}
