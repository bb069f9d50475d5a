/*
 * Bridges a permission listener to a suspended coroutine: each callback resumes the stored
 * continuation with a result shaped by mode. Mode 2 resumes with a plain Boolean, and every other
 * mode resumes with a Pair of success flag and message, where the message is null on success. Only
 * the first callback that arrives while the continuation is active delivers a result.
 */
package cc.obrolio

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class PermissionResultCallback(
    val continuation: CancellableContinuation<Any?>,
    val mode: Int
) : ListListener {
    override fun onStart2() {
    }

    /**
     * A denial resumes with failure. In modes 0 and 1 the message embeds the list, so denied [a,
     * b] gives "Permissions denied: [a, b]". Modes 3, 4 and all other values use a fixed message.
     */
    override fun onItemsAdded(deniedPermissions: List<String>) {
        when (mode){
            0 -> {
                // The isActive check stops a later callback, or one arriving after cancellation,
                // from resuming again; a second resume would throw IllegalStateException.
                if (continuation.isActive) continuation.resume(
                    Pair(
                        false,
                        "Permissions denied: " + deniedPermissions
                    )
                )
            }
            1 -> {
                if (continuation.isActive) continuation.resume(
                    Pair(
                        false,
                        "Permissions denied: " + deniedPermissions
                    )
                )
            }
            2 -> {
                if (continuation.isActive) continuation.resume(false)
            }
            3 -> {
                if (continuation.isActive) continuation.resume(Pair(false, "权限被拒绝"))
            }
            4 -> {
                if (continuation.isActive) continuation.resume(Pair(false, "权限被拒绝"))
            }
            else -> if (continuation.isActive) continuation.resume(Pair(false, "权限被拒绝"))
        }
    }

    /**
     * Reports full success: true for mode 2, and Pair(true, null) for every other mode.
     */
    override fun onStop() {
        when (mode){
            0 -> {
                if (continuation.isActive) continuation.resume(Pair(true, null))
            }
            1 -> {
                if (continuation.isActive) continuation.resume(Pair(true, null))
            }
            2 -> {
                if (continuation.isActive) continuation.resume(true)
            }
            3 -> {
                if (continuation.isActive) continuation.resume(Pair(true, null))
            }
            4 -> {
                if (continuation.isActive) continuation.resume(Pair(true, null))
            }
            else -> if (continuation.isActive) continuation.resume(Pair(true, null))
        }
    }

    /**
     * Modes 0, 1 and 2 treat this callback as failure. Modes 3, 4 and any other value count it as
     * success with Pair(true, null).
     */
    override fun onItemsRemoved(grantedPermissions: List<String>) {
        when (mode){
            0 -> {
                if (continuation.isActive) continuation.resume(
                    Pair(
                        false,
                        "Some permissions granted"
                    )
                )
            }
            1 -> {
                if (continuation.isActive) continuation.resume(
                    Pair(
                        false,
                        "Some permissions granted"
                    )
                )
            }
            2 -> {
                if (continuation.isActive) continuation.resume(false)
            }
            3 -> {
                if (continuation.isActive) continuation.resume(Pair(true, null))
            }
            4 -> {
                if (continuation.isActive) continuation.resume(Pair(true, null))
            }
            else -> if (continuation.isActive) continuation.resume(Pair(true, null))
        }
    }
}
