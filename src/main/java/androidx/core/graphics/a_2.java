package androidx.core.graphics;

/**
 * Called before the service notification's channel is made (API 26). Its callers use no result
 * and pass nothing, so it does nothing here.
 */
public final class a_2 {
    private a_2() {}

    public static void w() {
    }
}
