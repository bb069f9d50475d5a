package cc.axyz.obrolio.tools

import android.os.Binder
import android.os.IBinder
import cc.obrolio.CallbackInterface

/**
 * Local end of the companion API's IPC callback. It carries no calls of its own; the API service
 * holds it to know this app is listening.
 */
open class Callback : Binder(), CallbackInterface {
    init {
        attachInterface(this, "cc.axyz.obrolio.ICallback")
    }

    override fun asBinder(): IBinder = this
}
