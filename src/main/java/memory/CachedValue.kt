package memory

import android.graphics.Bitmap

/**
 * A cached bitmap with the extras it was stored with.
 */
data class CachedValue(val bitmap: Bitmap, val extras: Map<String, Any?>)
