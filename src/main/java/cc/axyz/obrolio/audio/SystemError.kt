/*
 * An audio event that wraps a throwable, so failures travel as events.
 */
package cc.axyz.obrolio.audio

data class SystemError(val e: Throwable) : AudioEvent()
