package memory

import android.graphics.Bitmap
import coil.memory.MemoryCache
import java.lang.ref.WeakReference

/**
 * Bitmaps held only weakly, for those too large for the strong cache or evicted from it.
 */
class WeakBitmapCache {
    private class Entry(bitmap: Bitmap, val extras: Map<String, Any?>, val size: Int) {
        val bitmap = WeakReference(bitmap)
    }

    private val cache = HashMap<MemoryCache.Key, Entry>()

    @Synchronized
    fun put(key: MemoryCache.Key, bitmap: Bitmap, extras: Map<String, Any?>, size: Int) {
        cache[key] = Entry(bitmap, extras, size)
    }

    @Synchronized
    fun get(key: MemoryCache.Key): CachedValue? {
        val entry = cache[key] ?: return null
        val bitmap = entry.bitmap.get()
        if (bitmap == null) {
            // Collected: the entry is of no more use.
            cache.remove(key)
            return null
        }
        return CachedValue(bitmap, entry.extras)
    }
}
