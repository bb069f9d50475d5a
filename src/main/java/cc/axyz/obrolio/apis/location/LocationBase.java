package cc.axyz.obrolio.apis.location;

/**
 * 位置相关 API 的基类。
 */
public abstract class LocationBase {
}
