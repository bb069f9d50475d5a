/*
 * Turns a one-shot Android location update into the result of a suspended coroutine. The first
 * callback that ends the request, either a new fix or the provider being disabled, resumes the
 * continuation with LocationSuccess or LocationError. It then unregisters this listener from the
 * LocationManager. The isActive checks stop a later callback, or a continuation that was already
 * cancelled, from being resumed again.
 */
package cc.axyz.obrolio.apis.location

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class SingleUpdateListener(
    val continuation: CancellableContinuation<LocationBase>,
    val locationManager: LocationManager
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // This is skipped when the continuation was cancelled or has already been resumed, because
        // resuming it a second time would throw.
        if (continuation.isActive) {
            // 转换时间戳为有效的毫秒数
            val elapsedMs = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
            continuation.resume(
                LocationSuccess(
                    LocationData(
                        latitude = location.latitude,
                        longitude = location.longitude,
                        altitude = location.altitude,
                        accuracy = location.accuracy,
                        verticalAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Vertical accuracy is only read from API 26 (O) on; older devices
                            // store null instead.
                            location.verticalAccuracyMeters
                        } else null,
                        bearing = location.bearing,
                        speed = location.speed,
                        elapsedMs = elapsedMs,
                        provider = location.provider
                    )
                )
            )
        }
        // This runs outside the isActive check, so the listener is unregistered even when no one
        // is waiting for the result.
        try {
            locationManager.removeUpdates(this)
        } catch (e: Exception) {
            Log.w("LocationUtils", "Error removing single update listener", e)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(changedProvider: String, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(changedProvider: String) {}

    override fun onProviderDisabled(changedProvider: String) {
        Log.w("LocationUtils", "Single update: Provider disabled: $changedProvider")
        // No exception is attached; only the message names the disabled provider.
        if (continuation.isActive) {
            continuation.resume(LocationError("Provider '$changedProvider' disabled during single update request", null))
        }
        try {
            locationManager.removeUpdates(this)
        } catch (e: Exception) {
            Log.w("LocationUtils", "Error removing single update listener on disable", e)
        }
    }
}
