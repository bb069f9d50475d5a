package app.keys

import coil.request.n

/**
 * Turns a request's data into the memory cache key; null means the data is not cached.
 */
interface Keyer<T : Any> {
    fun key(data: T, options: n): String?
}
