// The vendor cloud's plugin store, standing in for the server the store screen lists plugins from:
// GET /api/weixin/obrolio/plugins answers with the plugins in stubs/plugin (one folder each, with
// main.sh; not global_agent_app, which the Alpine bundle brings), each at version [pluginVersion],
// and /plugins/<id>.zip serves the folder as the zip archive the app installs. install.json in the
// archive is the plugin's store entry. Test scope only.
package chatserver

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** The version the store offers; the archives downloaded, by path. */
@Volatile var pluginVersion = "1.0.0"
val pluginDownloads = java.util.concurrent.CopyOnWriteArrayList<String>()

internal fun ChatServer.plugins(request: RecordedRequest): MockResponse? {
    val url = request.requestUrl ?: return null
    if (url.encodedPath == "/api/weixin/obrolio/plugins") {
        val list = JSONArray()
        // global_agent_app is not in the store: the Alpine bundle brings it (Cloud.kt).
        File("stubs/plugin").listFiles()!!.filter { it.isDirectory && it.name != "global_agent_app" }.sorted().forEach {
            list.put(storeEntry(it.name, url.newBuilder().encodedPath("/plugins/${it.name}.zip").query(null).build().toString()))
        }
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("currentPage", 1).put("totalPage", 1).put("totalNum", list.length()).put("plugins", list).toString())
    }
    if (url.encodedPath.startsWith("/plugins/") && url.encodedPath.endsWith(".zip")) {
        val dir = File("stubs/plugin", url.encodedPath.removePrefix("/plugins/").removeSuffix(".zip"))
        if (!dir.isDirectory) return MockResponse().setResponseCode(404)
        pluginDownloads.add(url.encodedPath)
        return MockResponse().setBody(Buffer().write(pluginArchive(dir)))
    }
    return null
}

fun storeEntry(id: String, downloadUrl: String): JSONObject = JSONObject().put("id", id).put("title", id)
    .put("summary", "$id plugin").put("name", id).put("description", "The $id test plugin")
    .put("downloadUrl", downloadUrl).put("version", pluginVersion).put("type", "standalone")
    .put("iconUrl", "").put("author", "stubs").put("isOfficial", false)

/** The folder as a zip with one top-level folder, install.json added. */
fun pluginArchive(dir: File): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("${dir.name}/install.json"))
        zip.write(storeEntry(dir.name, "").toString().toByteArray())
        dir.listFiles()!!.forEach {
            zip.putNextEntry(ZipEntry("${dir.name}/${it.name}"))
            zip.write(it.readBytes())
        }
    }
    return out.toByteArray()
}
