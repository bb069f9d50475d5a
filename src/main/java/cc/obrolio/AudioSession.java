package cc.obrolio;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;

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
}
