/*
 * After 1.5 seconds, dismisses the dialog unless detached or being removed.
 */
package cc.axyz.obrolio.fragment

import kotlinx.coroutines.delay

internal suspend fun ActivationDialogFragment.dismissAfterDelay() {
    delay(1500)
    if (isAdded && !isRemoving) {
        dismissAllowingStateLoss()
    }
}
