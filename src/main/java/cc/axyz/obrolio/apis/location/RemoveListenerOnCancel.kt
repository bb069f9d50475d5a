/*
 * Removes a location listener when invoked, and logs and swallows any exception so the callback
 * itself never throws.
 */
package cc.axyz.obrolio.apis.location

import android.location.LocationManager
import android.util.Log

class RemoveListenerOnCancel(
    private val provider: String,
    private val locationManager: LocationManager,
    private val listener: SingleUpdateListener
) : Function1<Throwable?, Unit> {
    /**
     * The cause is ignored, so removal happens whatever ended the request.
     */
    override fun invoke(cause: Throwable?) {
        try {
            locationManager.removeUpdates(listener)
        } catch (e: Exception) {
            Log.w("LocationUtils", "Error removing listener on cancellation", e)
        }
    }
}
