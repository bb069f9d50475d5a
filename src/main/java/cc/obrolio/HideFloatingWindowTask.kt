/*
 * Hides the service's floating window directly, or through a hide action when async is true.
 */
package cc.obrolio

import unnamed.RecorderControl

internal fun hideFloatingWindow(service: RecorderService, async: Boolean) {
    if (async) {
        RecorderControl.startRecorderService(service, "ACTION_HIDE_FLOATING_WINDOW")
    } else {
        service.floatingWindow.hide()
    }
}
