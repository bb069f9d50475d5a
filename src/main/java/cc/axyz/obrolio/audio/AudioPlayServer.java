/*
 * Serves audio playback for several UDP clients at once, each tracked in the concurrent clients
 * map under a string key. createAudioTrack builds a streaming AudioTrack from a JSON request.
 * dispatch hands one client's playback work to the cached thread pool. sendResponse encodes a text
 * reply with RecorderControl.encodeFrame and sends it through the shared socket to that client's
 * address and port. One process-wide server is created lazily on the first read of instance.
 */
package cc.axyz.obrolio.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.json.JSONObject;

import unnamed.RecorderControl;

/**
 * 基于 UDP 的音频流播放服务器（支持多客户端）。
 */
public final class AudioPlayServer {
    private static final String TAG = "AudioPlayServer";

    /**
     * AudioServerFactory builds the server on first access, and later reads return that same
     * object.
     */
    public static final Lazy instance = LazyKt.lazy(AudioServerFactory.INSTANCE);

    /* ---------- state ---------- */
    public final ConcurrentHashMap<String, ClientInfo> clients = new ConcurrentHashMap<>();

    // 线程池（用于处理播放逻辑）
    public final ExecutorService executor = Executors.newCachedThreadPool();

    // UDP
    public DatagramSocket socket;
    public Thread receiveThread;

    /* ---------- helpers ---------- */

    public static AudioTrack createAudioTrack(JSONObject req) {
        // Each missing key falls back to a default: 16000 Hz, mono output, 16-bit PCM, media usage
        // and music content.
        int sampleRate = req.optInt("sampleRate", 16000);
        int channelConfig = req.optInt("channelConfig", AudioFormat.CHANNEL_OUT_MONO);
        int format = req.optInt("format", AudioFormat.ENCODING_PCM_16BIT);
        int usage = req.optInt("usage", AudioAttributes.USAGE_MEDIA);
        int contentType = req.optInt("contentType", AudioAttributes.CONTENT_TYPE_MUSIC);

        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, format);
        // The stream buffer is four times the platform minimum; for example, a minimum of 1280
        // bytes gives a 5120-byte buffer.
        int bufferSize = minSize * 4;
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(contentType)
                    .build();
            AudioFormat af = new AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .setEncoding(format)
                    .build();

            return new AudioTrack(attrs, af, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        } catch (Exception e) {
            // Construction failures are logged and then rethrown, so callers still see the
            // exception.
            Log.e(TAG, "Failed to create AudioTrack", e);
            throw e;
        }
    }

    public void sendResponse(ClientInfo client, String message) {
        // Any failure here is logged and swallowed, so it never reaches the caller. With no
        // socket, the frame is still encoded but nothing is sent.
        try {
            byte[] out = RecorderControl.encodeFrame(message);
            DatagramPacket resp = new DatagramPacket(out, out.length, client.address, client.port);
            if (socket != null) socket.send(resp);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send response to client", e);
        }
    }

    /* ---------- non-blocking dispatch ---------- */
    public void dispatch(ClientInfo client) {
        // 如果已在处理，直接返回
        if (client.processing) return;
        if (client.track == null) return;

        // Setting processing before submitting makes a second dispatch for the same client return
        // early until the flag is cleared. Clients without a track are ignored.
        client.processing = true;
        executor.submit(new androidx.camera.core.impl.utils.a_2(client, this, 17));
    }
}
