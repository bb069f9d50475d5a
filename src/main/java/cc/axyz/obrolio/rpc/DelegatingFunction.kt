/*
 * Wraps a held object as a java.util.function.Function whose behaviour the index picks: index 0
 * calls the holder as a Kotlin one-argument function and casts its result to Set, 1 and 2 call
 * DynamicColor, and any other index calls TemperatureCache.
 */
package cc.axyz.obrolio.rpc

import com.google.android.material.color.utilities.DynamicColor
import com.google.android.material.color.utilities.DynamicScheme
import com.google.android.material.color.utilities.Hct
import com.google.android.material.color.utilities.TemperatureCache
import com.google.android.material.color.utilities.TonalPalette

import java.util.function.Function

class DelegatingFunction(
    holder: Any?,
    index: Int
) : Function<Any?, Any?> {
    val holder = holder
    val index = index

    // The index selects which wrapped call is applied to the held object.
    @Suppress("UNCHECKED_CAST")
    override fun apply(o: Any?): Any? {
        // Casts run per call, so a holder or argument of the wrong type fails with
        // ClassCastException only when apply runs.
        return when (index) {
            0 -> {
                val function = holder as Function1<Any?, Any?>
                function.invoke(o) as Set<*>
            }
            1 -> DynamicColor.b(holder as TonalPalette, o as DynamicScheme)
            2 -> DynamicColor.a(holder as Hct, o as DynamicScheme)
            else -> TemperatureCache.a(holder as TemperatureCache, o as Hct)
        }
    }
}
