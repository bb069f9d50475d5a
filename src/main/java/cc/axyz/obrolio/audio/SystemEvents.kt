package cc.axyz.obrolio.audio

/**
 * The event names the handlers and emitters use, joined to the event classes of this package.
 */
typealias AudioCapturedEvent = AudioCaptured
typealias AudioOutputEvent = AudioOutput
typealias AudioStartEvent = AudioStart
typealias AudioStopEvent = AudioStopped
typealias SpeechFinishedEvent = SpeechFinished
typealias SpeechResultEvent = SpeechResult

/**
 * The user started speaking; nothing is carried with it.
 */
object FlushEvent : AudioEvent()

/**
 * The cloud link ended; follows the SpeechFinished message of the disconnect.
 */
object EndEvent : AudioEvent()

/**
 * TTS playback started.
 */
object PlayEvent : AudioEvent()

/**
 * TTS playback stopped because the queue ran dry.
 */
object PauseEvent : AudioEvent()
