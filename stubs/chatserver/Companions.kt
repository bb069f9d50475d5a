// Stand-ins for two other apps the plugins' device actions go through (test scope; neither can be
// had here): the companion API app's service (package cc.axyz.obrolio.api, the ITermuxApiInterface
// binder), whose "start" opens its local server on a free loopback port and "stop" closes it; and
// the Shizuku app's service binder (as ShizukuProvider would be handed it), which grants the
// permission when asked (as a user allowing it) and runs a user service in this process: it makes
// the class the arguments name and hands its binder to the connection.
package chatserver

import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import cc.axyz.obrolio.tools.Callback
import cc.obrolio.ApiStub
import java.net.ServerSocket
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import org.json.JSONObject

class TermuxApiStandIn : ApiStub() {
    @Volatile var server: ServerSocket? = null
    val callbacks = mutableListOf<Callback>()

    override fun request(string: String): String {
        val request = JSONObject(string)
        return when (request.optString("action")) {
            "start" -> {
                val socket = server ?: ServerSocket(request.optInt("port"), 50, java.net.InetAddress.getByName(request.optString("host", "127.0.0.1")))
                server = socket
                JSONObject().put("success", true).put("port", socket.localPort).toString()
            }
            "stop" -> {
                server?.close()
                server = null
                JSONObject().put("success", true).toString()
            }
            else -> JSONObject().put("success", false).put("error", "unknown action").toString()
        }
    }

    override fun registerCallback(callback: Callback) { callbacks.add(callback) }

    override fun unregisterCallback(callback: Callback) { callbacks.remove(callback) }
}

class ShizukuStandIn(private val allow: Boolean = true) : IShizukuService.Stub() {
    @Volatile private var application: IShizukuApplication? = null
    @Volatile private var granted = false

    override fun getVersion() = 13
    override fun getUid() = Process.myUid()
    override fun checkPermission(permission: String?) = 0
    override fun newProcess(cmd: Array<String>?, env: Array<String>?, dir: String?): IRemoteProcess = throw UnsupportedOperationException()
    override fun getSELinuxContext(): String? = null
    override fun getSystemProperty(name: String?, defaultValue: String?) = System.getProperty(name ?: "", defaultValue)
    override fun setSystemProperty(name: String?, value: String?) {}

    override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        val component = options.getParcelable<ComponentName>("shizuku:user-service-arg-component")!!
        conn.connected(Class.forName(component.className).getDeclaredConstructor().newInstance() as IBinder)
        return 0
    }

    override fun removeUserService(conn: IShizukuServiceConnection?, options: Bundle?) = 0

    override fun requestPermission(requestCode: Int) {
        granted = allow
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply { putBoolean("shizuku:request-permission-reply-allowed", allow) })
    }

    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt("shizuku:attach-reply-uid", uid)
            putInt("shizuku:attach-reply-version", version)
            putBoolean("shizuku:attach-reply-permission-granted", granted)
        })
    }

    override fun exit() {}
    override fun attachUserService(binder: IBinder?, options: Bundle?) {}
    override fun dispatchPackageChanged(intent: android.content.Intent?) {}
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}
}
