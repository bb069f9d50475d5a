package cc.obrolio;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 封装单个音频传输会话的状态和资源。
 */
public final class AudioSession {
    /**
     * Fields are public and non-volatile, so cross-thread updates need outside synchronization.
     */
    public AudioTrack track;
    public boolean isPlaying;
    public Thread thread;
    public AudioRecord recorder;
    public boolean isRecording;
    /**
     * 音频数据缓冲区。
     */
    public final LinkedBlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<>();
    /**
     * Keeps the play loop alive; set by the controller before the play thread starts.
     */
    public volatile boolean running;
    /**
     * A voice turn is under way, so a tap may interrupt it.
     */
    public volatile boolean active;

    /**
     * Writes queued PCM to the track until running is cleared. The callback hears true when audio
     * starts flowing and false once the queue has stayed empty for 200 ms.
     */
    public void playLoop(AudioTrack audioTrack, Function1<Boolean, Unit> callback) {
        while (running) {
            byte[] data;
            try {
                data = audioQueue.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (data == null) {
                if (isPlaying) {
                    isPlaying = false;
                    audioTrack.pause();
                    callback.invoke(false);
                }
                continue;
            }
            if (!isPlaying) {
                isPlaying = true;
                audioTrack.play();
                callback.invoke(true);
            }
            audioTrack.write(data, 0, data.length);
        }
    }
}
