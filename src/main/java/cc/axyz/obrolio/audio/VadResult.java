package cc.axyz.obrolio.audio;

/**
 * VAD (语音活动检测) 结果的基类。
 */
public abstract class VadResult extends AudioEvent {
}
