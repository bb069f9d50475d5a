/*
 * Keeps downloadable resources and plugins in the app's files directory in step with a list of
 * servers. checkAndDownloadResources asks fetchResourceList for each requested resource type and
 * compares each entry's md5 with a map saved in default SharedPreferences. It downloads the
 * changed entries through DownloadUtils, unpacks each archive into a directory of the same name,
 * then saves the new md5s. Plugins arrive through downloadPlugin, which saves one archive under a
 * random name, and installPlugin, which validates an unpacked copy, moves it into
 * alpine/rootfs/plugins/<id> and carries over the previous settings. Every network call builds its
 * own OkHttp client around TrustManagerHolder.trustManager, which must be set first, and
 * postConfig posts to each server in turn until one answers with code 0.
 */
package cc.axyz.obrolio.tools

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.plugin.util.DialogMessageSetter
import cc.axyz.obrolio.plugin.util.ProgressMessageSetter
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.security.NoOpClientConfigurer
import cc.axyz.obrolio.security.ServerUrls
import cc.axyz.obrolio.security.TrustManagerHolder
import cc.axyz.obrolio.utils.DownloadItem
import cc.axyz.obrolio.utils.FileUtils
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.UUID
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state: every method works only on its arguments, the context's files directory and
 * shared singletons, so an instance can be created per call, as syncResources does.
 */
class PluginResourceSync {

    /**
     * 同步资源文件
     */
    suspend fun checkAndDownloadResources(
        context: Context,
        logBuilder: StringBuilder? = null,
        auths: List<Pair<String, Boolean>>,
        isForceUpdate: Boolean = false,
        callback: ((DownloadItem) -> Unit)? = null,
        progressCallback: ((item: DownloadItem, progress: Int, total: Int) -> Unit)? = null
    ): Boolean {
        // success starts true and any failure turns it false for the rest of the call. It decides
        // both the early return after checking and whether later items get their md5 recorded.
        var success = true
        // Collects the raw JSON entries from every auth; a name listed by two auths is queued
        // twice.
        val resourcesNeedToUpdate = mutableListOf<JSONObject>()

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The saved map links each resource name to the md5 last installed; the "{}" default makes
        // a first run treat every resource as new.
        val resourcesMD5Map = JSONObject(prefs.getString("resource_md5_json", "{}")!!)

        logBuilder?.clear()
        logBuilder?.append("检查资源更新...\n")

        // Each pair is a resource type plus whether to send the device's ABIs, passed straight to
        // fetchResourceList. All pairs are checked even after one fails, so the log lists every
        // failure.
        for (auth in auths) {
            try {
                val response = withContext(Dispatchers.IO) {
                    fetchResourceList(auth.first, auth.second)
                }
                if (response != null) {
                    val responseJson = JSONObject(response)
                    // Expects {"resources":[...]}, each entry holding name, md5, url and
                    // description and optionally urls and type arrays; a missing required key
                    // throws JSONException and fails this auth.
                    val resourcesJson = responseJson.getJSONArray("resources")

                    for (i in 0 until resourcesJson.length()) {
                        val json = resourcesJson.getJSONObject(i)
                        val name = json.getString("name")
                        val md5 = json.getString("md5")
                        // 检查名字是否存在于 md5表中，或者md5值不同, 或者强制更新
                        if (isForceUpdate || resourcesMD5Map.optString(name, "") != md5) {
                            resourcesNeedToUpdate.add(json)
                        }
                    }
                } else {
                    logBuilder?.append("无法获取资源列表, 请检查网络连接并重试\n")
                    success = false
                }
            } catch (e: Exception) {
                logBuilder?.append("检查资源更新失败: ${e.message}\n")
                Log.e("ResourceCheck", "check: ", e)
                success = false
            }
        }

        // Nothing is downloaded unless every auth answered, so a partial list never changes the
        // saved map.
        if (!success) {
            return false
        }

        if (resourcesNeedToUpdate.isEmpty()) {
            logBuilder?.append("所有资源已是最新\n")
            return true
        }

        // Despite its name this is a list; its order matches resourcesNeedToUpdate, and
        // downloadResults are read back by the same index.
        val resourceMap = mutableListOf<DownloadItem>()
        for (json in resourcesNeedToUpdate) {
            val name = json.getString("name")
            // urls and type are optional and become empty lists when absent, while url and
            // description are required and throw if missing.
            val urlsArray = json.optJSONArray("urls")
            val md5 = json.getString("md5")
            val urls = mutableListOf<String>()
            if (urlsArray != null) {
                for (i in 0 until urlsArray.length()) {
                    urls.add(urlsArray.getString(i))
                }
            }
            val typeArray = json.optJSONArray("type")
            val typeList = mutableListOf<String>()
            if (typeArray != null) {
                for (i in 0 until typeArray.length()) {
                    val type = typeArray.getString(i)
                    typeList.add(type)
                }
            }
            val url = json.getString("url")
            val description = json.getString("description")

            resourceMap.add(DownloadItem(url, urls, name, typeList, description, md5))
        }

        val downloadResults = withContext(Dispatchers.IO) {
            DownloadUtils.downloadInBatch(context, resourceMap) { item, progress, total ->
                progressCallback?.invoke(item, progress, total)
            }
        }

        // Each result is paired with resourceMap[i] by position; its second value is used only in
        // the failure message.
        for (i in downloadResults.indices) {
            val (resSuccess, fileName) = downloadResults[i]

            if (resSuccess) {
                // With a callback the caller takes over the downloaded file and nothing is
                // unpacked here; the md5 is still recorded below if success is still true.
                if (callback != null) {
                    callback.invoke(resourceMap[i])
                } else {
                    withContext(Dispatchers.IO) {
                        try {
                            val unzipDir = File(context.filesDir, resourceMap[i].fileName)
                            // Example: a resource named "python" gives archive python.tar.gz,
                            // unpacked into python, and one named "models.zip" gives archive
                            // models.zip.zip, unpacked into models.zip. The name's suffix alone
                            // picks zip or tar.gz handling.
                            val file = File(context.filesDir, "${resourceMap[i].fileName}.${if (resourceMap[i].fileName.endsWith(".zip")) "zip" else "tar.gz"}")
                            logBuilder?.append("加载 ${resourceMap[i].description} ")
                            // The download is saved under the resource's name (FileDownloader),
                            // which is also the extract directory: it becomes the archive first.
                            File(context.filesDir, resourceMap[i].fileName).renameTo(file)
                            // The rename has already moved the download away, so this clears only
                            // a directory left by an earlier install before unpacking into it.
                            if (unzipDir.exists() && unzipDir.isDirectory) {
                                unzipDir.deleteRecursively()
                            }
                            if (resourceMap[i].fileName.endsWith(".zip")) {
                                FileUtils.unzip(file.inputStream(), unzipDir)
                            } else {
                                val tarInputStream = FileUtils.getTarInputStream(file)
                                FileUtils.unTar(tarInputStream, unzipDir)
                            }
                            // 删除压缩包
                            file.delete()
                            logBuilder?.append("成功\n")
                        } catch (e: Exception) {
                            logBuilder?.append("失败: ${e.message}\n")
                            // The log line is finished with the error, and the check below then
                            // keeps this item's md5 out of the map, so it is fetched again next
                            // time.
                            success = false
                        }
                    }
                }
                // The check reads the shared flag, so once any earlier item has failed, later
                // items that succeed are also left out of the map and are fetched again on the
                // next sync.
                if (success) {
                    resourcesMD5Map.put(resourceMap[i].fileName, resourceMap[i].md5)
                }
            } else {
                logBuilder?.append("下载失败: ${resourceMap[i].description} $fileName\n")
                success = false
            }
        }
        // 保存更新后的MD5
        prefs.edit().putString("resource_md5_json", resourcesMD5Map.toString()).apply()
        // True only when every auth answered and every queued item downloaded and, when unpacked
        // here, extracted without error.
        return success
    }

    /**
     * 加载插件列表
     */
    fun fetchPluginList(url: String): String? {
        // 使用指定的信任管理器建立 TLS 连接
        val trustManager: X509TrustManager = TrustManagerHolder.trustManager!!
        // A fresh SSLContext and client are built on every call; the !! above throws
        // NullPointerException if TrustManagerHolder.trustManager was never set.
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        val client = OkHttpClient.Builder().apply {
            sslSocketFactory(sslContext.socketFactory, trustManager)
            NoOpClientConfigurer.invoke(this)
        }.build()
        // Only the server passed in is asked. Unlike fetchResourceList there is no fallback, and
        // an IOException from execute() reaches the caller.
        val request = Request.Builder()
            .url("$url/api/weixin/obrolio/plugins?version=20")
            .build()

        // Returns the body only for a 2xx response whose Content-Type mentions application/json;
        // any other response gives null, and use closes the response on every path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val contentType = response.header("Content-Type")
            // A header such as "application/json; charset=utf-8" is accepted, as in postConfig.
            if (contentType?.contains("application/json") != true) {
                return null
            }
            response.body?.let {
                return it.string()
            }
        }
        return null
    }

    /**
     * 加载资源列表
     */
    fun fetchResourceList(type: String, requestSafeScope: Boolean): String? {
        // Servers are tried in order and the first non-null body wins. An I/O error from execute()
        // moves on to the next server.
        for (url in ServerUrls.urls) {
            // Example: with requestSafeScope true on a device reporting arm64-v8a and armeabi-v7a,
            // the query gains &abis=arm64-v8a,armeabi-v7a; with false nothing is added.
            val safeScope = if (requestSafeScope) "&abis=" + Build.SUPPORTED_ABIS.joinToString(",") else ""
            val request = Request.Builder()
                .url("${url}/api/weixin/obrolio/resources?uuid=${DeviceConfig.deviceUuid}&type=$type${safeScope}")
                .build()
            // 使用指定的信任管理器建立 TLS 连接
            val trustManager: X509TrustManager = TrustManagerHolder.trustManager!!
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
            // The client is rebuilt for each server, reading TrustManagerHolder.trustManager again
            // each time.
            val client = OkHttpClient.Builder().apply {
                sslSocketFactory(sslContext.socketFactory, trustManager)
                NoOpClientConfigurer.invoke(this)
            }.build()
            // A non-JSON, unsuccessful or bodiless response yields null just like an I/O error, so
            // each falls through to the next server; exceptions other than IOException still
            // propagate.
            val body = try {
                client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val contentType = response.header("Content-Type")
                if (contentType?.contains("application/json") != true) {
                    return@use null
                }
                response.body?.let {
                    return@use it.string()
                }
            }
            } catch (e: IOException) {
                null
            }
            if (body != null) {
                return body
            }
        }
        // Reached when ServerUrls.urls is empty or no server gave a usable body.
        return null
    }


    /**
     * 安装插件
     */
    suspend fun installPlugin(context: Context, plugin: Plugin, pluginDir: File, callback: ProgressMessageSetter): Pair<Plugin?, String?> {
        // pluginDir holds the unpacked archive; only its first subdirectory found by listFiles is
        // treated as the plugin root, and other entries go when pluginDir is deleted.
        val dir = pluginDir.listFiles()?.firstOrNull{it.isDirectory}
        if (dir == null || !dir.isDirectory) {
            // Every early return deletes pluginDir first, so the temporary copy does not outlive a
            // failed install.
            pluginDir.deleteRecursively()
            return Pair(null, "插件目录不存在")
        }
        val pluginDesPath = File(dir, "install.json")
        var pluginDes: Plugin? = null
        var pluginDesError: String? = null
        // A missing or unreadable install.json is fatal only for a custom plugin; for a listed
        // plugin the passed-in plugin is used and pluginDes stays null.
        if (!pluginDesPath.exists() || pluginDesPath.isDirectory) {
            pluginDesError = "插件描述文件不存在"
        } else {
            try {
            pluginDes = Gson().fromJson<Plugin>(pluginDesPath.readText(), Plugin::class.java)
            } catch (e: Exception) {
                pluginDesError = "插件描述文件解析失败: ${e.message}"
            }
        }

        var currentPlugin = plugin
        // A plugin titled exactly "自定义插件" is replaced by its own descriptor. That descriptor's id
        // must resolve inside the plugins directory, no info.json may exist for that id, and its
        // name must not already be in PluginRegistry.pluginsByName.
        if (currentPlugin.title == "自定义插件") {
            // 自定义插件
            if (pluginDes == null) {
                pluginDir.deleteRecursively()
                return Pair(null, pluginDesError)
            }
            try {
                // 禁止ID与已安装插件重复
                if (!isInsideDir(File(context.filesDir, "alpine/rootfs/plugins"), File(context.filesDir, "alpine/rootfs/plugins/${pluginDes.id}"))) {
                    pluginDir.deleteRecursively()
                    return Pair(null, "插件ID不合法: ${pluginDes.id}")
                }
                val fileDesPath = File(context.filesDir, "alpine/rootfs/plugins/${pluginDes.id}/info.json")
                if (fileDesPath.exists()) {
                    pluginDir.deleteRecursively()
                    return Pair(null, "插件ID: ${pluginDes.id} 已存在，请更换插件ID")
                }
                if (PluginRegistry.pluginsByName.containsKey(pluginDes.name)) {
                    pluginDir.deleteRecursively()
                    return Pair(null, "插件名称: ${pluginDes.name} 已存在，请更换插件名称")
                }

                // Marks the descriptor as custom before it becomes the plugin that is serialized
                // and returned.
                pluginDes.isCustom = true
                currentPlugin = pluginDes
            } catch (e: Exception) {
                pluginDir.deleteRecursively()
                return Pair(null, "插件描述文件解析失败: ${e.message}")
            }
        }

        // 是否真正支持Live2D
        if (pluginDes?.type?.isEmpty() == true) {
            pluginDir.deleteRecursively()
            return Pair(null, "Live2D插件类型不支持")
        }

        // 是否为合法插件
        if (!File(dir, "main.sh").exists() && !File(dir, "src/main.py").exists()) {
            pluginDir.deleteRecursively()
            return Pair(null, "插件主程序不存在")
        }

        // 安装插件到Alpine的共享目录
        val installPath = File(context.filesDir, "alpine/rootfs/plugins/${currentPlugin.id}")
        // Repeats the containment check for listed plugins, whose id comes from the passed-in
        // plugin rather than the descriptor.
        if (!isInsideDir(File(context.filesDir, "alpine/rootfs/plugins"), installPath)) {
            pluginDir.deleteRecursively()
            return Pair(null, "插件ID不合法: ${currentPlugin.id}")
        }
        // parentFile is the plugins directory, created on the first install.
        if (!installPath.parentFile.isDirectory) {
            if (!installPath.parentFile.mkdirs()) {
                pluginDir.deleteRecursively()
                return Pair(null, "插件安装目录创建失败")
            }
        }

        // Settings are carried over only when the descriptor marks an update and the old install
        // has a manifest.json; otherwise the old directory is simply deleted.
        var oldSettings: HashMap<String, Any>? = null
        if (installPath.isDirectory) {
            val manifest = File(installPath, "manifest.json")
            if (pluginDes != null && pluginDes.isUpdate && manifest.exists()) {
                // 读取manifest.json中的设置值
                oldSettings = HashMap()
                val content = manifest.readText()
                val contentJson = JSONObject(content)
                // The manifest must hold settings.sections; if either key is missing,
                // JSONException propagates out of installPlugin before the old install is deleted.
                val settings = contentJson.getJSONObject("settings")
                val sectionsJsonArray = settings.getJSONArray("sections")
                for (i in 0 until sectionsJsonArray.length()) {
                    val section = sectionsJsonArray.getJSONObject(i)
                    if (section.has("items")) {
                        val itemsJsonArray = section.getJSONArray("items")
                        for (i in 0 until itemsJsonArray.length()) {
                            val item = itemsJsonArray.getJSONObject(i)
                            if (item.has("key") && item.has("default")) {
                                val key = item.getString("key")
                                var value = item.get("default")
                                // HashMap<String, Any> cannot hold null values, so a JSON null
                                // default is stored as this marker string and turned back into
                                // JSONObject.NULL when reapplied.
                                if (value == JSONObject.NULL) {
                                    value = "JSONObject.NULL_PLACEHOLDER"
                                }
                                // Keys are collected across all sections; a key repeated in two
                                // sections keeps the later section's value.
                                oldSettings[key] = value
                            }
                        }
                    }
                }
            }
            // 删除旧版本
            installPath.deleteRecursively()
        }
        // 复制插件文件
        withContext(Dispatchers.Main) {
            // callback is invoked on the main dispatcher.
            callback("应用插件资源...")
        }
        // renameTo moves the unpacked directory rather than copying it, so installPath holds
        // exactly the new files; by this point any old version has already been deleted.
        if (!dir.renameTo(installPath)) {
            pluginDir.deleteRecursively()
            return Pair(null, "插件文件复制失败")
        }

        //如果原有配置项，则应用原有配置项
        val manifestFile = File(installPath, "manifest.json")
        // Only keys present in both old and new manifests get their old default back. Example: old
        // port default 8080, new manifest with port 80 and a new key host gives port 8080 while
        // host keeps the shipped default; removed keys are dropped.
        if (manifestFile.exists() && oldSettings != null) {
            val content = manifestFile.readText()
            val contentJson = JSONObject(content)
            val settings = contentJson.getJSONObject("settings")
            val sectionsJsonArray = settings.getJSONArray("sections")
            for (i in 0 until sectionsJsonArray.length()) {
                val section = sectionsJsonArray.getJSONObject(i)
                if (section.has("items")) {
                    val itemsJsonArray = section.getJSONArray("items")
                    for (i in 0 until itemsJsonArray.length()) {
                        val item = itemsJsonArray.getJSONObject(i)
                        if (item.has("key")) {
                            val key = item.getString("key")
                            if (oldSettings.containsKey(key)) {
                                // 占位符还原为 JSON null
                                val oldValue = oldSettings[key].let {
                                    // A genuine string default equal to the marker also comes back
                                    // as JSON null.
                                    if (it == null || it == "JSONObject.NULL_PLACEHOLDER") JSONObject.NULL else it
                                }
                                item.put("default", oldValue) // 直接修改原数组中的元素
                            }
                        }
                    }
                }
            }
            // 更新文件内容
            manifestFile.writeText(contentJson.toString())
        }

        withContext(Dispatchers.Main) {
            callback("安装成功, 清理资源...")
        }
        // 持久化插件
        withContext(Dispatchers.IO) {
            // PluginSerializer runs on the IO dispatcher with the final install path, and the
            // plugin it returns replaces currentPlugin and is what this method returns.
            val intent = PluginSerializer(installPath, currentPlugin)
            currentPlugin = intent.serialize()
        }

        // 清理临时目录
        pluginDir.deleteRecursively()

        // On success the error half is null.
        return Pair(currentPlugin, null)
    }

    /**
     * Both paths are canonicalized, so "..", "." and symlinks are resolved before comparing. The
     * added separator means a sibling such as plugins2 does not match plugins, and the base
     * directory itself is rejected.
     */
    private fun isInsideDir(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }

    suspend fun downloadPlugin(context: Context, url: Plugin, progressCallback: DialogMessageSetter): Pair<File?, String?> {
        // Example: a downloadUrl ending in .zip gives "<uuid>.zip", and anything else, such as
        // .tgz, gives "<uuid>.tar.gz"; the random name means repeated downloads never share a
        // file.
        val fileName = UUID.randomUUID().toString() + if (!url.downloadUrl.endsWith(".zip")) ".tar.gz" else ".zip"
        // The success branch below expects the download under this name in filesDir.
        val item = DownloadItem(url.downloadUrl, fileName, "插件资源", listOf(url.type))
        val downloadResults = withContext(Dispatchers.IO) {
            DownloadUtils.downloadInBatch(
                context,
                listOf(item)
            ) { item, progress, total ->
                progressCallback("下载插件 $progress/$total")
            }
        }
        // Only one item is queued, so index 0 is its result; on failure its second value is passed
        // back as the error text.
        if (downloadResults[0].first) {
            return Pair(File(context.filesDir, fileName), null)
        }
        return Pair(null, downloadResults[0].second)
    }

    companion object {
        /**
         * Never forces an update, so only resources whose md5 differs from the saved map are
         * fetched.
         */
        suspend fun syncResources(
            context: Context, logBuilder: StringBuilder? = null,
            auths: List<Pair<String, Boolean>>,
            callback: ((DownloadItem) -> Unit)? = null,
            progressCallback: ((item: DownloadItem, progress: Int, total: Int) -> Unit)? = null
        ): Boolean {
            val resourceSync = PluginResourceSync()
            return resourceSync.checkAndDownloadResources(context, logBuilder, auths, isForceUpdate = false, callback, progressCallback)
        }

        fun postConfig(content: (JSONObject) -> Unit): Pair<JSONObject?, String?> {
            // This default survives only when ServerUrls.urls is empty; otherwise the last
            // server's result replaces it.
            var result: Pair<JSONObject?, String?> = Pair(null, "No server available")
            for (url in ServerUrls.urls) {
                // A fresh body is built for every server, so content runs once per attempt; the
                // "extra" key is set after it and overrides any extra the lambda wrote.
                val json = JSONObject()
                // 构造请求体 JSON 数据
                content(json)
                json.put("extra", DeviceConfig.buildHandshakeJson())

                // 创建 OkHttp 客户端并应用配置
                val trustManager: X509TrustManager = TrustManagerHolder.trustManager!!
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
                val client = OkHttpClient.Builder().apply {
                    sslSocketFactory(sslContext.socketFactory, trustManager)
                    // Unlike the fetch methods, this client is configured by OkHttpConfigurator
                    // rather than NoOpClientConfigurer.
                    OkHttpConfigurator.invoke(this)
                }.build()

                val request = Request.Builder()
                    .url("${url}/obrolio/config/")
                    .post(json.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // An I/O error from execute() is kept as the result and the next server is tried.
                result = try {
                    client.newCall(request).execute().use { response ->
                    response.body.let {
                        // The body is read before any check so every error message can include it.
                        val bodyString = it?.string()
                        val contentType = response.header("Content-Type") ?: ""
                        // 检查 Content-Type 是否为 application/json
                        if (contentType.contains("application/json")) {
                            // 确保服务器响应成功
                            if (response.isSuccessful) {
                                // 确保响应体不为空
                                if (bodyString != null) {
                                    // 解析 JSON 对象
                                    try {
                                        val jsonObject = JSONObject(bodyString)
                                        // Example: {"code":0,"data":{"a":1}} yields ({"a":1},
                                        // null) and {"code":2} yields an error carrying that body;
                                        // a missing or non-numeric code throws JSONException,
                                        // reported as such. Code 0 without a data object returns
                                        // (null, null), still a success.
                                        val code = jsonObject.getInt("code")
                                        if (code != 0) {
                                            return@use Pair(
                                                null,
                                                "Response code is not 0, body: $bodyString"
                                            )
                                        }
                                        val data = jsonObject.optJSONObject("data")
                                        return@use Pair(data, null)
                                    } catch (e: JSONException) {
                                        // JSON 解析失败
                                        return@use Pair(null, "JSONException: ${e.message}")
                                    }
                                } else {
                                    return@use Pair(null, "Response body is null")
                                }
                            } else {
                                return@use Pair(
                                    null,
                                    "Response is not successful, body: $bodyString"
                                )
                            }
                        } else {
                            return@use Pair(
                                null,
                                "Content-Type is not application/json, body: $bodyString"
                            )
                        }
                    }
                }
                } catch (e: IOException) {
                    Pair(null, "IOException: ${e.message}")
                }
                // The loop stops at the first server whose result has no error message, even when
                // its data is null.
                if (result.second == null) {
                    break
                }
            }
            return result
        }
    }
}
