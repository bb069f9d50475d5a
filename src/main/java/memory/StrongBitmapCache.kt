package memory

import android.graphics.Bitmap
import coil.memory.MemoryCache

/**
 * The strong level of the image memory cache: entries stay until evicted by size or trimmed.
 */
interface StrongBitmapCache {
    fun onBitmapCached(key: MemoryCache.Key, bitmap: Bitmap, extras: Map<String, Any?>)

    fun onTrimMemory(level: Int)

    fun getCached(key: MemoryCache.Key): CachedValue?
}
