package androidx.media3.exoplayer.source.chunk;

import android.view.WindowInsetsController;

/**
 * The Live2D demo's call to an API newer than the app's minimum level (30), kept apart so the
 * caller can guard it with a version check.
 */
public final class a_2 {
    private a_2() {}

    /** Hidden bars come back on a swipe and hide again, as the sticky immersive flags do below API 30. */
    public static void y(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
