package cc.axyz.obrolio.audio;

/**
 * 音频事件的基类。
 */
public abstract class AudioEvent {
}
