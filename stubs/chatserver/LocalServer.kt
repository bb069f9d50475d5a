// Stand-in glue for the local chat server. On a device the app downloads a server bundle (the
// vendor's resources of type "obrolio-esp32-server"), unpacks it with tar under proot and runs
// `bash start.sh` in it under proot; neither the bundle (a Python server) nor proot is served by
// any registry. Here:
// - ChatServer.localServer answers the vendor's resource list for those types and serves the
//   bundle that serverBundle() makes: a root file system whose start.sh starts this stand-in chat
//   server in a JVM of its own (main below) on the port of data/.config.json, printing its log
//   lines (ANSI-coloured, as the server's are) for the app's console; its config_sync.py turns
//   data/.config.yaml into data/.config.json (a YAML subset), run by a `python` that hands over
//   to the host's python3;
// - stubs/proot/libproot.sh stands in for proot: installProot puts it where the app looks.
// Test scope only.
package chatserver

import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** The server bundle the resource list offers; none while null. */
@Volatile var serverBundle: ByteArray? = null

internal fun ChatServer.localServer(request: RecordedRequest): MockResponse? {
    val url = request.requestUrl ?: return null
    val type = url.queryParameter("type") ?: ""
    if (url.encodedPath == "/api/weixin/obrolio/resources" && type.startsWith("obrolio-esp32-server")) {
        val resources = JSONArray()
        val bundle = serverBundle
        if (type == "obrolio-esp32-server" && bundle != null) {
            val link = url.newBuilder().encodedPath("/local-server/obrolio-esp32-server.pkg").query(null).build().toString()
            val md5 = MessageDigest.getInstance("MD5").digest(bundle).joinToString("") { "%02x".format(it) }
            resources.put(JSONObject().put("name", "obrolio-esp32-server.pkg").put("md5", md5).put("url", link)
                .put("urls", JSONArray().put(link)).put("type", JSONArray().put(type)).put("description", "本地聊天服务器"))
        }
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("resources", resources).toString())
    }
    if (url.encodedPath == "/local-server/obrolio-esp32-server.pkg") {
        return serverBundle?.let { MockResponse().setBody(Buffer().write(it)) }
    }
    return null
}

/**
 * Lays the server's root file system out in [rootfs]: opt/obrolio-esp32-server with start.sh,
 * config_sync.py and data/.config.json and .config.yaml naming [port], and usr/bin/python.
 */
fun layServerRootfs(rootfs: File, port: Int) {
    val app = File(rootfs, "opt/obrolio-esp32-server")
    File(app, "data").mkdirs()
    File(app, "data/.config.json").writeText(JSONObject().put("server", JSONObject().put("port", port)).toString())
    File(app, "data/.config.yaml").writeText("server:\n  port: $port\n")
    val java = File(System.getProperty("java.home"), "bin/java").path
    val cp = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    val lib = System.getProperty("java.library.path").split(File.pathSeparator).joinToString(File.pathSeparator) { File(it).absolutePath }
    script(File(app, "start.sh"), "#!/bin/bash\n# The stand-in chat server on the port of data/.config.json\n" +
        "exec '$java' -Xmx96m -XX:TieredStopAtLevel=1 -Djava.library.path='$lib' " +
        "-cp '$cp' chatserver.LocalServerKt data/.config.json\n")
    File(app, "config_sync.py").writeText(CONFIG_SYNC)
    script(File(rootfs, "usr/bin/python"), "#!/bin/sh\nexec python3 \"$@\"\n")
}

/** The bundle as the vendor serves it: a tar holding obrolio-esp32-server.tar, the root file system. */
fun serverBundle(work: File, port: Int): ByteArray {
    val rootfs = File(work, "rootfs")
    layServerRootfs(rootfs, port)
    tar(work, "-cf", "obrolio-esp32-server.tar", "-C", rootfs.path, ".")
    tar(work, "-cf", "bundle.pkg", "obrolio-esp32-server.tar")
    return File(work, "bundle.pkg").readBytes()
}

/** Puts the proot stand-in at nativeLibraryDir/libproot.so. */
fun installProot(nativeLibraryDir: File) {
    nativeLibraryDir.mkdirs()
    File("stubs/proot/libproot.sh").copyTo(File(nativeLibraryDir, "libproot.so"), true).setExecutable(true)
}

private fun script(file: File, text: String) {
    file.parentFile.mkdirs()
    file.writeText(text)
    file.setExecutable(true)
}

private fun tar(dir: File, vararg args: String) {
    check(ProcessBuilder(listOf("tar") + args).directory(dir).inheritIO().start().waitFor() == 0)
}

/** The server: the chat server on the port of the config file it is given, logging what it gets. */
fun main(args: Array<String>) {
    val config = File(args.getOrElse(0) { "data/.config.json" })
    val port = if (config.exists()) JSONObject(config.readText()).optJSONObject("server")?.optInt("port", 8000) ?: 8000 else 8000
    val server = ChatServer(port)
    println("\u001B[32mINFO\u001B[0m obrolio server: websocket ws://127.0.0.1:$port/obrolio/v1/")
    var connections = 0
    var messages = 0
    while (true) {
        Thread.sleep(100)
        while (connections < server.headers.size) println("\u001B[32mINFO\u001B[0m client connected: ${server.headers[connections++]}")
        while (messages < server.received.size) println("\u001B[36mDEBUG\u001B[0m received: ${server.received[messages++]}")
    }
}

private val CONFIG_SYNC = """
# config_sync.py of the stand-in server bundle: "json" writes .config.yaml (a YAML subset: nested
# mappings, scalars and indented "- item" lists) over the keys of .config.json.
import json, os, sys

def scalar(v):
    v = v.strip()
    if len(v) >= 2 and v[0] == v[-1] and v[0] in "'\"":
        return v[1:-1]
    if v in ("true", "false"):
        return v == "true"
    for t in (int, float):
        try:
            return t(v)
        except ValueError:
            pass
    return v

def parse(text):
    lines = [l.split(" #")[0].rstrip() for l in text.splitlines() if l.strip() and not l.strip().startswith("#")]
    root = {}
    stack = [(-1, root)]
    for i, line in enumerate(lines):
        indent = len(line) - len(line.lstrip())
        item = line.strip()
        if item.startswith("- "):
            while indent < stack[-1][0]:
                stack.pop()
            stack[-1][1].append(scalar(item[2:]))
            continue
        while indent <= stack[-1][0]:
            stack.pop()
        key, _, value = item.partition(":")
        if value.strip():
            stack[-1][1][key.strip()] = scalar(value)
        else:
            child = [] if i + 1 < len(lines) and lines[i + 1].strip().startswith("- ") else {}
            stack[-1][1][key.strip()] = child
            stack.append((indent, child))
    return root

def merge(dst, src):
    for k, v in src.items():
        if isinstance(v, dict) and isinstance(dst.get(k), dict):
            merge(dst[k], v)
        else:
            dst[k] = v

if sys.argv[1:] == ["json"]:
    cfg = json.load(open(".config.json")) if os.path.exists(".config.json") else {}
    merge(cfg, parse(open(".config.yaml").read()))
    json.dump(cfg, open(".config.json", "w"), ensure_ascii=False, indent=2)
    print("synced .config.yaml to .config.json")
"""
