// A stand-in for the vendor's cloud HTTP API (the base URLs of security.ServerUrls, which the app reads
// from the `vendor_server_address` / `vendor_backup_server_address` preferences), which is not served.
// It answers from what it is sent: the startup report (/api/weixin/obrolio/info) with a notice naming
// the reported version, the help links (/help?type=), feedback reports (/feedback), the resource lists
// (/resources?type=) with archives it builds for the asked type (tar.gz, or zip for names ending in
// .zip) and their MD5, served under /files/. The licence server (get_key, check_key) and the
// activation-code registration (/obrolio/config/ with register_code) always refuse. Test scope only.
package chatserver

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** What the cloud stand-in received, in order. */
class CloudLog {
    val reports = CopyOnWriteArrayList<JSONObject>()
    val feedback = CopyOnWriteArrayList<JSONObject>()
    val registrations = CopyOnWriteArrayList<String>()
    val licenceRequests = CopyOnWriteArrayList<String>()
    /** Each resource list asked for, as its query, and each file fetched. */
    val resourceQueries = CopyOnWriteArrayList<String>()
    val files = CopyOnWriteArrayList<String>()
}

private val logs = Collections.synchronizedMap(WeakHashMap<ChatServer, CloudLog>())

// getOrPut is two steps: two of the server's threads asking first at once would each make a log
// (and one of them would be lost); the map's own lock makes it one.
val ChatServer.cloudLog: CloudLog get() = synchronized(logs) { logs.getOrPut(this) { CloudLog() } }

/** The base URL to put in `vendor_server_address`. */
val ChatServer.vendorUrl: String get() = otaUrl.substringBefore("/obrolio/ota/")

/**
 * The files each resource type holds, by the directory the app reads them from (the archive is
 * unpacked into filesDir/<name>).
 */
private fun resourceFiles(type: String): Pair<String, Map<String, String>>? = when (type) {
    "kws" -> "sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01" to listOf(
        "encoder-epoch-12-avg-2-chunk-16-left-64.onnx", "decoder-epoch-12-avg-2-chunk-16-left-64.onnx",
        "joiner-epoch-12-avg-2-chunk-16-left-64.onnx", "tokens.txt", "keywords.txt"
    ).associateWith { "$type $it\n" }
    // With the bundle's /sbin/plugin_manage.sh (stubs/alpine) and its agent app, /plugins/global_agent_app (stubs/plugin).
    "alpine_resources_bundle" -> "alpine" to mapOf("rootfs/bin/busybox-static" to "#!/bin/sh\n", "rootfs/etc/os-release" to "ID=alpine\n",
        "rootfs/sbin/plugin_manage.sh" to File("stubs/alpine/plugin_manage.sh").readText()) +
        File("stubs/plugin/global_agent_app").listFiles()!!.associate { "rootfs/plugins/global_agent_app/${it.name}" to it.readText() }
    "live2d" -> "live2d" to mapOf("Shaders/README" to "live2d resources\n")
    else -> null
}

internal fun ChatServer.cloud(request: RecordedRequest): MockResponse? {
    val url = request.requestUrl ?: return null
    val log = cloudLog
    return when (url.encodedPath) {
        "/api/weixin/obrolio/info" -> {
            val report = JSONObject(request.body.readUtf8()).also { log.reports.add(it) }
            val version = report.optJSONObject("version")?.optString("versionName") ?: ""
            val help = url.newBuilder().encodedPath("/docs/app").query(null).build()
            val notice = (if (report.optBoolean("new_version")) "<b>欢迎使用 $version</b>" else "<b>$version 已是最新版本</b>") + " <a href=\"$help\">使用帮助</a>"
            json(JSONObject().put("announcement", notice))
        }
        "/api/weixin/obrolio/help" -> json(JSONObject().put("url", url.newBuilder().encodedPath("/docs/" + url.queryParameter("type")).query(null).build().toString()))
        "/api/weixin/obrolio/feedback" -> {
            log.feedback.add(JSONObject(request.body.readUtf8()))
            json(JSONObject().put("code", 0))
        }
        // The licence server: no key is ever handed out and no code is ever accepted.
        "/api/weixin/obrolio/get_key", "/api/weixin/obrolio/check_key" -> {
            log.licenceRequests.add(url.encodedPath + " device_id=" + url.queryParameter("device_id"))
            MockResponse().setResponseCode(403).setBody("设备未授权")
        }
        "/obrolio/config/" -> {
            val body = JSONObject(request.body.clone().readUtf8())
            if (!body.has("register_code")) return null
            val code = body.getString("register_code")
            log.registrations.add(code + " Device-Id=" + request.getHeader("Device-Id") + " Client-Id=" + request.getHeader("Client-Id"))
            json(JSONObject().put("success", false).put("registered", false).put("message", "注册码 $code 未注册"))
        }
        // Other types are left to the other parts of the stand-in.
        "/api/weixin/obrolio/resources" -> {
            val type = url.queryParameter("type") ?: ""
            val (name, _) = resourceFiles(type) ?: return null
            log.resourceQueries.add(url.encodedQuery ?: "")
            val resource = JSONObject().put("name", name).put("md5", md5(archive(type))).put("description", "$name 资源")
                .put("type", JSONArray().put(type)).put("urls", JSONArray())
                .put("url", url.newBuilder().encodedPath("/files/$type").query(null).build().toString())
            json(JSONObject().put("resources", JSONArray().put(resource)))
        }
        else -> if (url.encodedPath.startsWith("/files/") && resourceFiles(url.encodedPath.removePrefix("/files/")) != null) {
            val type = url.encodedPath.removePrefix("/files/")
            log.files.add(type)
            MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(archive(type)))
        } else null
    }
}

// Exactly this Content-Type: the app compares the header as a whole.
private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

private fun archive(type: String): ByteArray {
    val (name, files) = resourceFiles(type)!!
    val out = ByteArrayOutputStream()
    if (name.endsWith(".zip")) {
        ZipOutputStream(out).use { zip ->
            for ((path, text) in files) { zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()); zip.closeEntry() }
        }
    } else {
        GZIPOutputStream(out).use { gz ->
            for ((path, text) in files) {
                val data = text.toByteArray()
                val header = ByteArray(512)
                fun field(offset: Int, value: String) = value.toByteArray().copyInto(header, offset)
                field(0, path); field(100, "0000644\u0000"); field(108, "0000000\u0000"); field(116, "0000000\u0000")
                field(124, "%011o\u0000".format(data.size)); field(136, "%011o\u0000".format(0)); field(156, "0")
                field(257, "ustar\u0000"); field(263, "00")
                "        ".toByteArray().copyInto(header, 148)
                field(148, "%06o\u0000 ".format(header.sumOf { it.toInt() and 0xff }))
                gz.write(header); gz.write(data); gz.write(ByteArray((512 - data.size % 512) % 512))
            }
            gz.write(ByteArray(1024))
        }
    }
    return out.toByteArray()
}
