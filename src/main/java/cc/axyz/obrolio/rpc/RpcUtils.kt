/*
 * Helpers for the RPC layer: sending text through the voice controller on the main dispatcher,
 * opening the companion API app, rendering an Intent as one line of text, converting a JSONObject
 * into a typed Bundle, and fetching one location fix as a JSON string. The shared state is
 * pendingContents, which SendContentCoroutine fills with hidden text before it starts the voice
 * controller, plus lastRequest. fetchLocation checks the fine-location permission first and may
 * prompt through the main activity and retry. It then turns the callback-based LocationManager
 * request into a suspend call.
 */
package cc.axyz.obrolio.rpc

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import cc.obrolio.MainActivity
import cc.obrolio.requestPermissionIfActiveSuspend
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.apis.location.LocationBase
import cc.axyz.obrolio.apis.location.LocationError
import cc.axyz.obrolio.apis.location.LocationSuccess
import cc.axyz.obrolio.apis.location.RemoveListenerOnCancel
import cc.axyz.obrolio.apis.location.SingleUpdateListener
import java.util.Collections
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import cc.obrolio.termuxApiLaunchSuspend
import org.json.JSONArray
import org.json.JSONObject

object RpcUtils {

    /**
     * Collections.synchronizedSet makes each single add or contains call synchronized, but
     * iterating still needs a lock on the set. Because it is a set, repeating the same hidden text
     * leaves only one entry.
     */
    val pendingContents = Collections.synchronizedSet(mutableSetOf<String>())

    var lastRequest = ""

    /**
     * Sends the text as if the user had said it. Hidden text is recorded first, so its echo is
     * not shown.
     */
    fun sendMessage(content: String, isShow: Boolean) {
        // Each call makes a new scope and drops the Job, so the caller returns before the content
        // is sent and cannot await or cancel it.
        CoroutineScope(Dispatchers.Main).launch { SendContentCoroutine(isShow, content)() }
    }

    /**
     * Opens the companion API app through the main activity; nothing happens without one.
     */
    fun startTermuxApiActivity() {
        val activity = MainActivity.activityRef.get() ?: return
        // The activity's lifecycleScope cancels the launch if the activity is destroyed.
        activity.lifecycleScope.launch { termuxApiLaunchSuspend(activity) }
    }

    /**
     * Adds each section only when that Intent field is set. For example, a VIEW action with flags
     * 268435456 and nothing else gives "Intent { act=android.intent.action.VIEW flg=0x10000000 }".
     */
    fun describeIntent(intent: Intent): String = buildString {
        append("Intent { act=").append(intent.action)

        if (intent.data != null)
            append(" dat=").append(intent.dataString)

        if (intent.type != null)
            append(" typ=").append(intent.type)

        if (intent.flags != 0)
            // Hex without zero padding, so flags 1 print as "flg=0x1".
            append(" flg=0x").append(Integer.toHexString(intent.flags))

        if (intent.`package` != null)
            append(" pkg=").append(intent.`package`)

        if (intent.component != null)
            append(" cmp=").append(intent.component?.flattenToString())

        intent.categories?.let {
            if (it.isNotEmpty()) {
                append(" cat=[").append(it.joinToString(",")).append("]")
            }
        }

        intent.extras?.let { bundle ->
            if (!bundle.isEmpty) {
                append(" extras={")
                // Puts ", " only between entries, never before the first one.
                var first = true
                for (key in bundle.keySet()) {
                    if (!first) append(", ")
                    append(key).append("=").append(intent.extras!!.get(key))
                    first = false
                }
                append("}")
            }
        }

        append(" }")
    }

    /**
     * Walks every key and picks the Bundle putter from the value's runtime type. Nested objects
     * recurse, so the Bundle keeps the same tree shape as the JSON.
     */
    fun jsonToBundle(jsonObject: JSONObject): Bundle {
        val bundle = Bundle()
        val keys = jsonObject.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.get(key)

            // Any number type not matched below falls to the final else and is stored as its
            // string form.
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is JSONObject -> {
                    val nestedBundle = jsonToBundle(value)
                    bundle.putBundle(key, nestedBundle)
                }
                is JSONArray -> {
                    // The array's element type comes from the first element only. The rest are
                    // read with that typed getter, so [1, 2.5] becomes the IntArray [1, 2].
                    val length = value.length()
                    if (length > 0) {
                        val firstElement = value.get(0)
                        when (firstElement) {
                            is String -> bundle.putStringArray(key, Array(length) { i -> value.getString(i) })
                            is Int -> bundle.putIntArray(key, IntArray(length) { i -> value.getInt(i) })
                            is Long -> bundle.putLongArray(key, LongArray(length) { i -> value.getLong(i) })
                            is Double -> bundle.putDoubleArray(key, DoubleArray(length) { i -> value.getDouble(i) })
                            is Boolean -> bundle.putBooleanArray(key, BooleanArray(length) { i -> value.getBoolean(i) })
                            is JSONObject -> {
                                // An array of objects becomes an ArrayList of nested Bundles,
                                // stored as a parcelable list under the key.
                                val bundleList = ArrayList((0 until length).map { i ->
                                    jsonToBundle(value.getJSONObject(i))
                                })
                                bundle.putParcelableArrayList(key, bundleList)
                            }
                            else -> bundle.putString(key, value.toString()) // Default to string representation
                        }
                    } else {
                        // An empty array has no element to tell its type, so it is stored as an
                        // empty string array.
                        bundle.putStringArray(key, emptyArray()) // Empty array
                    }
                }
                // The key is left out of the Bundle entirely, so it is absent rather than null.
                JSONObject.NULL -> {} // Null values are skipped
                else -> bundle.putString(key, value.toString()) // Default to string representation
            }
        }

        return bundle
    }

    /**
     * lp is the provider name. The result is always a JSON string with "success", plus either
     * "result" or "error".
     */
    suspend fun fetchLocation(lp: String, pkg: String): String {
        val context: Context = ObroLioApplication.instance.get() ?: return "{\"success\":false,\"error\":\"No Context\"}"

        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            val activity = MainActivity.activityRef.get() ?: return "{\"success\":false,\"error\":\"No Location Permission\"}"
            // The permission prompt runs on Main. Its result is cast to Boolean, and a grant
            // re-enters fetchLocation, which checks the permission again before going on.
            val isGranted = withContext(Dispatchers.Main) { requestPermissionIfActiveSuspend(activity, pkg) as Boolean }
            if(isGranted) return fetchLocation(lp, pkg)
            else return "{\"success\":false,\"error\":\"No Location Permission\"}"
        }

        Toast.makeText(context, pkg + " 正在获取您的位置信息", Toast.LENGTH_SHORT).show()

        val obj = JSONObject()

        // Each branch below resumes the continuation once: no manager, an unsupported provider, a
        // caught exception, or the listener.
        val locationResult = suspendCancellableCoroutine<LocationBase> { cont ->
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            // In the provider test, && binds before ||, so the names accepted are gps, network and
            // passive, plus fused only when SDK_INT is 31 or higher. For example, "fused" on API
            // 30 ends in the unsupported-provider error.
            if (manager == null) {
                cont.resume(LocationError("LocationManager not available", null))
            } else if (Build.VERSION.SDK_INT >= 31 && "fused" == lp || lp == "gps" || lp == "network" || lp == "passive") {
                // "fused" is accepted only from API 31 on
                val looper = Looper.myLooper() ?: Looper.getMainLooper()
                val listener = SingleUpdateListener(cont, manager)
                try {
                    // Updates are delivered on the calling thread's looper, or on the main looper
                    // when that thread has none.
                    manager.requestSingleUpdate(lp, listener, looper)
                    // The cancellation handler is attached only after the request call returns, so
                    // a request that throws leaves no handler behind.
                    cont.invokeOnCancellation(RemoveListenerOnCancel(lp, manager, listener))
                } catch (e: SecurityException) {
                    Log.e("LocationUtils", "Permission denied for requestSingleUpdate", e)
                    // The isActive check skips the resume once the coroutine is cancelled or
                    // already resumed, since resuming twice throws IllegalStateException.
                    if (cont.isActive) {
                        cont.resume(LocationError("Permission denied to access location", e))
                    }
                } catch (e: Exception) {
                    Log.e("LocationUtils", "Error requesting single location update", e)
                    if (cont.isActive) {
                        cont.resume(LocationError("Failed to request single location update", e))
                    }
                }
            } else {
                cont.resume(LocationError("Unsupported provider '$lp'", null))
            }
        }

        // Any other LocationBase subtype leaves obj empty, so the method returns "{}".
        when(locationResult){
            is LocationSuccess -> {
                val locationData = locationResult.data
                obj.put("success", true)

                val result = JSONObject()
                result.put("latitude", locationData.latitude)
                result.put("longitude", locationData.longitude)
                result.put("altitude", locationData.altitude)
                result.put("accuracy", locationData.accuracy)
                result.put("verticalAccuracy", locationData.verticalAccuracy)
                result.put("bearing", locationData.bearing)
                result.put("speed", locationData.speed)
                result.put("elapsedMs", locationData.elapsedMs)
                result.put("provider", locationData.provider)
                obj.put("result", result)
            }
            is LocationError -> {
                Log.e("MyApp", "Error getting single update: ${locationResult.message}")
                obj.put("success", false)
                obj.put("error", locationResult.message)
            }
        }

        // For example, {"success":false,"error":"Unsupported provider 'foo'"}.
        return obj.toString()
    }
}
