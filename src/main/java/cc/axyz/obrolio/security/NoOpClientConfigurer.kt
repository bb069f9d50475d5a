package cc.axyz.obrolio.security

import okhttp3.OkHttpClient

/**
 * Fills a builder-hook slot with no extra configuration.
 */
object NoOpClientConfigurer : (OkHttpClient.Builder) -> Unit {
    // Leaves the client builder unchanged
    override fun invoke(builder: OkHttpClient.Builder) {
    }
}
