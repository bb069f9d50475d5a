/*
 * A Status whose timeout is required, so StatusManager always schedules its removal.
 */
package cc.axyz.obrolio.utils

data class TempStatus(
    override val key: String,
    override val message: String,
    override val timeoutMillis: Long
) : Status(1)
