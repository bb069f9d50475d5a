package androidx.media3.exoplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * The app's calls to APIs newer than its minimum level, one call each, so callers can guard
 * them with a version check.
 */
public final class a_2 {
    private a_2() {}

    /** The channel of the keep-alive service notification (API 26). */
    public static NotificationChannel b() {
        return new NotificationChannel("obrolio_service_channel", "后台服务", NotificationManager.IMPORTANCE_LOW);
    }

    /** API 26. */
    public static void A(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /** A transient, duckable focus request (API 26). */
    public static AudioFocusRequest.Builder g() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    /** API 26. */
    public static AudioFocusRequest.Builder h(AudioFocusRequest.Builder builder) {
        return builder.setAcceptsDelayedFocusGain(false);
    }

    /** Registers a receiver that other apps (the launcher) may send to (API 33). */
    public static void r(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** API 26. */
    public static void s(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
