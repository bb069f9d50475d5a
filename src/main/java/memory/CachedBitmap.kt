package memory

import android.graphics.Bitmap

/**
 * Entry of the strong cache; size is the bitmap's byte count, which the cache is bounded by.
 */
class CachedBitmap(val bitmap: Bitmap, val extras: Map<String, Any?>, val size: Int)
