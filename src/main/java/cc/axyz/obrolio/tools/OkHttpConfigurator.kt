/*
 * Sets fixed connect, read, write and overall call timeouts on an OkHttp client builder passed to
 * it.
 */
package cc.axyz.obrolio.tools

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object OkHttpConfigurator : Function1<OkHttpClient.Builder, Unit> {
    override fun invoke(builder: OkHttpClient.Builder) {
        builder.connectTimeout(15, TimeUnit.SECONDS)  // 连接超时
        builder.readTimeout(60, TimeUnit.SECONDS)     // 读取超时
        builder.writeTimeout(20, TimeUnit.SECONDS)    // 写入超时
        // Bounds the whole call, independent of the per-phase limits above.
        builder.callTimeout(90, TimeUnit.SECONDS)     // 整个调用超时
    }

}
