/*
 * Holds three shared composable lambdas, each drawing one white filled Material icon for closing,
 * switching camera or taking a photo, with an English content description for accessibility.
 */
package cc.axyz.obrolio.service

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each lambda is created once in this object, so every caller shares the same instance rather than
 * building a new lambda on each recomposition.
 */
object CameraIconComposables {

    val closeIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Close",
            tint = Color.White
        )
    }

    val switchCameraIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Cameraswitch,
            contentDescription = "Switch Camera",
            tint = Color.White
        )
    }

    val takePhotoIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.CameraAlt,
            contentDescription = "Take Photo",
            tint = Color.White
        )
    }
}
