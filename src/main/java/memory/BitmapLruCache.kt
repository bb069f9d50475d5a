package memory

import android.util.LruCache
import coil.memory.MemoryCache

/**
 * Size-bounded strong cache. An entry pushed out by size is handed to the weak cache, so it can
 * still be found while something else holds the bitmap.
 */
class BitmapLruCache(maxSize: Int, private val weakCache: WeakBitmapCache) :
    LruCache<MemoryCache.Key, CachedBitmap>(maxSize) {

    override fun sizeOf(key: MemoryCache.Key, value: CachedBitmap): Int = value.size

    override fun entryRemoved(evicted: Boolean, key: MemoryCache.Key, oldValue: CachedBitmap, newValue: CachedBitmap?) {
        if (evicted) weakCache.put(key, oldValue.bitmap, oldValue.extras, oldValue.size)
    }
}
