package control

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.pm.PackageManager
import cc.axyz.obrolio.fragment.ShizukuPermissionCallback
import cc.obrolio.ObroLioApplication
import rikka.shizuku.Shizuku
import userservice.UserService

/**
 * Thin wrapper over the Shizuku API used by the settings screen.
 */
object ServiceController {
    const val REQUEST_CODE = 1

    // Shizuku listeners by the callback they forward to, so they can be removed again.
    private val listeners = HashMap<ShizukuPermissionCallback, Shizuku.OnRequestPermissionResultListener>()

    // The arguments of the last bind, needed to unbind.
    private var boundArgs: Shizuku.UserServiceArgs? = null

    /**
     * Shizuku before v11 cannot request the permission at run time.
     */
    val permissionUnsupported: Boolean
        get() = Shizuku.isPreV11()

    /**
     * Throws when the Shizuku service is not running.
     */
    fun checkPermission(): Int = Shizuku.checkSelfPermission()

    fun addPermissionListener(callback: ShizukuPermissionCallback) {
        val listener = Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
            if (requestCode == REQUEST_CODE) callback.onPermissionResult(grantResult)
        }
        listeners[callback] = listener
        Shizuku.addRequestPermissionResultListener(listener)
    }

    fun removePermissionListener(callback: ShizukuPermissionCallback) {
        listeners.remove(callback)?.let { Shizuku.removeRequestPermissionResultListener(it) }
    }

    fun getShizuku(): ServiceController = this

    fun requestPermission() {
        Shizuku.requestPermission(REQUEST_CODE)
    }

    fun isGranted(): Boolean = checkPermission() == PackageManager.PERMISSION_GRANTED

    fun bind(args: Shizuku.UserServiceArgs, connection: ServiceConnection) {
        boundArgs = args
        Shizuku.bindUserService(args, connection)
    }

    fun disconnect(connection: ServiceConnection) {
        boundArgs?.let { Shizuku.unbindUserService(it, connection, true) }
        boundArgs = null
    }
}

/**
 * Arguments of the Shizuku user service, which runs [UserService] in Shizuku's process.
 */
val ObroLioApplication.shizukuConfig: Shizuku.UserServiceArgs
    get() = Shizuku.UserServiceArgs(ComponentName(packageName, UserService::class.java.name))
        .daemon(false).processNameSuffix("service").version(1)
