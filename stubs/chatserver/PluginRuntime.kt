// Test scope only. Lays the test plugin of stubs/plugin (plugin.py, which speaks the plugin socket
// protocol) into the app's Alpine root file system as an installed "standalone" plugin, with a
// stand-in for Alpine's `ash` (no Alpine here) that runs a guest script path found in the root
// file system with the host's bash. proot itself is stubs/proot/libproot.sh (installProot).
package chatserver

import java.io.File
import org.json.JSONObject

fun layTestPlugin(filesDir: File, id: String): File {
    val rootfs = File(filesDir, "alpine/rootfs")
    File(rootfs, "bin").mkdirs()
    File(rootfs, "bin/ash").apply {
        val d = '$'
        writeText("#!/bin/bash\n# stand-in for Alpine's ash\na=${d}1; shift\n[ -e \"${rootfs.path}${d}a\" ] && a=\"${rootfs.path}${d}a\"\nexec bash \"${d}a\" \"${d}@\"\n")
        setExecutable(true)
    }
    val dir = File(rootfs, "plugins/$id").apply { mkdirs() }
    File("stubs/plugin/plugin.py").copyTo(File(dir, "plugin.py"), true)
    File(dir, "main.sh").writeText("exec /usr/bin/python3 plugin.py\n")
    File(dir, "info.json").writeText(JSONObject().put("name", "test_plugin").put("id", id).put("title", "Test plugin").toString())
    File(dir, "install.json").writeText(JSONObject().put("id", id).put("type", "standalone").toString())
    return File(dir, "plugin.log")
}
