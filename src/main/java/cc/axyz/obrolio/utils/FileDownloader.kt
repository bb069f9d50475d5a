/*
 * Downloads each DownloadItem into the app's files directory, trying its urls in order until one
 * succeeds, then its url if none does, and returns one success flag and message per item.
 * downloadAll drives the loop and, when uiEnabled, builds a non-cancelable progress dialog through
 * showProgressDialog before the first item and dismisses it after the last. downloadFile streams
 * the body in 8 KB chunks, switching to the main thread after each chunk to update the dialog
 * views and call progressListener. The dialog views are shared state between these methods and are
 * only touched on the main thread.
 */
package cc.axyz.obrolio.utils

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import cc.obrolio.R
import cc.axyz.obrolio.security.NoOpClientConfigurer
import cc.axyz.obrolio.security.TrustManagerHolder
import java.io.File
import java.io.FileOutputStream
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 文件下载器
 */
class FileDownloader(private val context: Context) {

    /**
     * These four stay null until showProgressDialog creates them, so the ?. updates below are
     * skipped if the dialog was never built.
     */
    private var progressDialog: androidx.appcompat.app.AlertDialog? = null
    private var messageText: android.widget.TextView? = null
    private var percentText: android.widget.TextView? = null
    private var progressBar: android.widget.ProgressBar? = null
    var uiEnabled: Boolean = true
    /**
     * Called on the main thread after every chunk, whether or not uiEnabled is set; totalBytes is
     * OkHttp's contentLength, -1 when the server gives no length.
     */
    var progressListener: ((itemName: String, downloadedBytes: Long, totalBytes: Long) -> Unit)? = null

    /**
     * 下载多个文件
     * @param items 下载项列表
     * @return 每个下载项的结果，true表示成功，false表示失败
     */
    suspend fun downloadAll(items: List<DownloadItem>): List<Pair<Boolean, String>> {
        val results = mutableListOf<Pair<Boolean, String>>()

        // 检查列表是否为空
        if (items.isEmpty()) {
            // An empty list yields one failure entry rather than an empty result, so the result
            // size does not match items here.
            return listOf(Pair(false, "下载项列表为空"))
        }

        // Shown only with the UI on, as it is dismissed only then (callers such as DownloadUtils
        // turn it off and may pass a service's context).
        if (uiEnabled) withContext(Dispatchers.Main) {
            showProgressDialog()
        }

        // 对每个下载项使用其urls列表中的URL进行下载
        items.forEach { item ->
            if (uiEnabled) {
                withContext(Dispatchers.Main) {
                    messageText?.text = "正在下载: ${item.description}"
                    // Reset progress for a new file
                    percentText?.text = "0%"
                    progressBar?.progress = 0
                }
            }
            try {
                // 尝试下载urls中的每一个URL，直到成功为止
                var lastResult: Pair<Boolean, String> = Pair(false, "未知错误")
                // If urls is empty the loop is skipped and lastResult keeps its placeholder
                // failure, so only item.url is tried.
                for (url in item.urls) {
                    val result = downloadFile(url, item)
                    if (result.first) {
                        lastResult = result
                        break  // 成功下载后退出循环
                    }
                    lastResult = result  // 保存最后一次尝试的结果
                }

                // 如果所有URL都尝试失败，则尝试项目的主URL作为后备
                if (!lastResult.first) {
                    // The fallback's outcome replaces any earlier failure message, so a failed
                    // item reports item.url's error, not the last of urls.
                    lastResult = downloadFile(item.url, item)
                }

                results.add(lastResult)
            } catch (e: Exception) {
                Log.e("Downloader", "Download failed", e)
                results.add(Pair(false, e.message ?: "未知错误"))
            }
        }
        if (uiEnabled) {
            withContext(Dispatchers.Main) {
                progressDialog?.dismiss()
            }
        }
        return results
    }

    private suspend fun downloadFile(url: String, item: DownloadItem): Pair<Boolean, String> {
        return try {
            val fileName = item.fileName

            // A new client and TLS context are built for every attempt, using the trust manager
            // from TrustManagerHolder; !! throws if it is null, and the catch below turns that
            // into a failure pair.
            val configure: (OkHttpClient.Builder) -> Unit = NoOpClientConfigurer
            val trustManager = TrustManagerHolder.trustManager!!
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(trustManager), null)
            val builder = OkHttpClient.Builder()
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
            configure(builder)
            val client = builder.build()
            val request = Request.Builder().url(url).build()

            // execute() blocks the calling thread; the early returns inside use leave downloadFile
            // and still close the response.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return Pair(false, "下载失败: 响应不成功 HTTP: ${response.code}")
                }

                val body = response.body
                    ?: return Pair(false, "下载失败: 响应体为空")

                val contentLength = body.contentLength()
                var total = 0L
                // FileOutputStream truncates any existing file of the same name, so each attempt
                // rewrites it from the start.
                val file = File(context.filesDir, fileName)

                FileOutputStream(file).use { outputStream ->
                    body.byteStream().use { inputStream ->
                        val data = ByteArray(8192)
                        var count: Int

                        while (inputStream.read(data).also { count = it } != -1) {
                            outputStream.write(data, 0, count)
                            total += count

                            // 更新进度
                            withContext(Dispatchers.Main) {
                                if (uiEnabled) {
                                    // Worked example: 4096 of 8192 bytes gives 4096*100/8192 = 50;
                                    // an unknown length (-1) shows 0%.
                                    val progress = if (contentLength > 0) (total * 100 / contentLength).toInt() else 0
                                    messageText?.text = "正在下载: ${item.description}"
                                    percentText?.text = "$progress%"
                                    progressBar?.progress = progress
                                }
                                progressListener?.invoke(item.description, total, contentLength)
                            }
                        }
                    }
                }
            }

            Pair(true, "下载成功")
        } catch (e: Exception) {
            Pair(false, "下载失败: ${e.message}")
        }
    }

    private fun showProgressDialog() {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 40, 50, 10)
        }

        progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            progress = 0
        }

        percentText = TextView(context).apply {
            text = "0%"
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.gray_666666))
        }

        messageText = TextView(context).apply {
            text = "正在下载..."
            setPadding(0, 0, 0, 20)
        }

        layout.addView(messageText)
        layout.addView(progressBar)
        layout.addView(percentText)

        // Not cancelable, so the only way it closes is the dismiss at the end of downloadAll.
        progressDialog = androidx.appcompat.app.AlertDialog.Builder(context)
            .setTitle("下载中")
            .setView(layout)
            .setCancelable(false)
            .create()

        progressDialog?.show()
    }

}
