package cc.axyz.obrolio.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.net.DatagramSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class AudioRecorder {
    var socket: DatagramSocket? = null
    val clients = ConcurrentHashMap<String, MicStreamClient>()
    var extra: Any? = null
    var recorder: AudioRecord? = null
    var recording = false
    var receiveThread: Thread? = null
    var captureThread: Thread? = null
    var sendThread: Thread? = null

    val listeners = CopyOnWriteArrayList<(ByteArray) -> Unit>()

    val sampleRate = 16000
    val channelConfig = AudioFormat.CHANNEL_IN_MONO
    val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    val bufferSize = 1920

    val timeoutMillis = 10000L


    companion object {
        val instance = AudioRecorder()
    }

    /**
     * Refresh the state of the audio recorder based on the attached clients and listeners
     *
     * Recording runs while the clients map or the listeners list is not empty
     *
     */
    fun refresh() = synchronized(this) {
        // Any client or listener keeps capture running; both empty stops it.
        val shouldRecord = clients.isNotEmpty() || listeners.isNotEmpty()
        if (shouldRecord && !recording) {
            startRecording2()
        } else if (!shouldRecord && recording) {
            recording = false

            recorder?.stop()
            recorder?.release()
            recorder = null

            captureThread?.interrupt()
            sendThread?.interrupt()
        }
    }


    /**
     * Record audio permission is not checked here; callers must hold it before refresh starts
     * capture.
     */
    @SuppressLint("MissingPermission")
    private fun startRecording2() {

        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // At least 1920 bytes, which is 60 ms of 16 kHz mono 16-bit audio; a larger platform
        // minimum wins.
        val actualBufferSize = maxOf(minBufferSize, bufferSize)

        recorder =
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRate,
                channelConfig,
                audioFormat,
                actualBufferSize
            )

        // recording turns true only after startRecording returns, so if it throws, a later refresh
        // tries again.
        try {
            recorder!!.startRecording()
        } catch (e: Exception) {
            recorder?.release()
            recorder = null
            throw e
        }
        recording = true

        // Worker threads start only once the recorder is live and recording is true.
        captureThread = thread(start = true, block = AudioReadLoop(this))
        sendThread = thread(start = true, block = ClientCleanupLoop(this))
    }

}
