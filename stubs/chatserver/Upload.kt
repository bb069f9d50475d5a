// The stand-in's image upload endpoint, where FileUtils.uploadFile posts the photo (the app's
// `upload_server_address` setting points here): it keeps the multipart "file" part under the name it
// was sent with, answers with that name, and serves the image back under the same address.
package chatserver

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class Uploaded(val name: String, val bytes: ByteArray)

private val uploadsOf = Collections.synchronizedMap(WeakHashMap<ChatServer, MutableList<Uploaded>>())

/** Every file the app uploaded, in order. */
val ChatServer.uploads: MutableList<Uploaded> get() = synchronized(uploadsOf) { uploadsOf.getOrPut(this) { CopyOnWriteArrayList() } }

val ChatServer.uploadUrl get() = wsUrl.replace("ws://", "http://").replace("/obrolio/v1/", "/obrolio/images/upload/")

internal fun ChatServer.upload(request: RecordedRequest): MockResponse? {
    val path = request.path ?: return null
    if (!path.startsWith("/obrolio/images/upload/")) return null
    if (request.method == "GET") {
        val file = uploads.lastOrNull { path.endsWith("/" + it.name) } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(file.bytes))
    }
    val boundary = request.getHeader("Content-Type")?.substringAfter("boundary=", "") ?: ""
    MultipartReader(request.body, boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"] ?: continue
            if (!disposition.contains("name=\"file\"")) continue
            val name = disposition.substringAfter("filename=\"").substringBefore('"')
            uploads.add(Uploaded(name, part.body.readByteArray()))
            return MockResponse().setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("success", true).put("message", "").put("file_name", name).toString())
        }
    }
    return MockResponse().setResponseCode(400)
        .setBody(JSONObject().put("success", false).put("message", "no file part").toString())
}
