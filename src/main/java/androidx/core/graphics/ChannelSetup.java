package androidx.core.graphics;

/**
 * Called before the download service's notification channel is made (API 26). Like a_2.w, its
 * caller passes nothing and uses no result, so it does nothing here.
 */
public final class ChannelSetup {
    private ChannelSetup() {}

    public static void prepare() {
    }
}
