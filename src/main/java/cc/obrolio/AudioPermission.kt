/*
 * Holds the permission groups the app requests, each pairing manifest names with the explanation
 * shown in the request dialog.
 */
package cc.obrolio

import android.Manifest

object AudioPermission {
    val microphonePermission = Permission(
        permissions = listOf(Manifest.permission.RECORD_AUDIO),
        explanation = "录音权限，用于语音识别和语音合成"
    )
    val cameraPermission = Permission(
        permissions = listOf(Manifest.permission.CAMERA),
        explanation = "相机权限，用于拍照和扫描"
    )

    /**
     * Coarse and fine location share one group, so a single request asks for both.
     */
    val locationPermission = Permission(
        permissions = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
        explanation = "位置权限，用于获取位置信息"
    )

}

/**
 * The permission groups as the suspend helpers name them.
 */
typealias AppPermissions = AudioPermission
