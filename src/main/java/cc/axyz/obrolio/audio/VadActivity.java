/*
 * Carries one speech-detected flag as an immutable event with value semantics.
 */
package cc.axyz.obrolio.audio;

/**
 * 语音活动状态事件。
 */
public final class VadActivity extends VadResult {
    /**
     * 当前是否检测到语音
     */
    public final boolean isSpeech;

    public VadActivity(boolean isSpeech) {
        this.isSpeech = isSpeech;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VadActivity)) {
            return false;
        }
        VadActivity other = (VadActivity) o;
        // Equality and hashing depend only on isSpeech, so any two events with the same flag
        // compare equal and share a hash, e.g. as map keys.
        return isSpeech == other.isSpeech;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(isSpeech);
    }

    @Override
    public String toString() {
        return "VadActivity(isSpeech=" + isSpeech + ")";
    }
}
