package androidx.media3.exoplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The channel of DownloadService's notification (API 26); the service builds its notifications
 * on "obrolio_download_channel".
 */
public final class ForegroundServiceHelper {
    private ForegroundServiceHelper() {}

    /** API 26. */
    public static NotificationChannel createChannel() {
        return new NotificationChannel("obrolio_download_channel", "资源下载", NotificationManager.IMPORTANCE_LOW);
    }

    /** API 26; the same setting as the keep-alive channel's. */
    public static void configureChannel(NotificationChannel channel) {
        a_2.A(channel);
    }
}
