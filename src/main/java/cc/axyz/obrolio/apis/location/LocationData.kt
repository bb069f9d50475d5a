/*
 * Immutable snapshot of one location fix, built by SingleUpdateListener from an Android Location.
 */
package cc.axyz.obrolio.apis.location

data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,

    // 定位精度，单位：米（Float 类型）
    // 表示位置估计的半径范围，值越小表示定位越精确
    val accuracy: Float,

    val verticalAccuracy: Float?,
    val bearing: Float,
    val speed: Float,
    val elapsedMs: Long,
    val provider: String?
)
