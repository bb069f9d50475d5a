/*
 * Asks the recorder service to show its floating window, passing emoji and number as extras.
 */
package cc.obrolio

import unnamed.RecorderControl

internal fun showFloatingWindow(service: RecorderService, emoji: String?, number: Int) {
    RecorderControl.startServiceIntent(service, "ACTION_SHOW_FLOATING_WINDOW", ShowWindowIntentFiller(emoji, number))
}
