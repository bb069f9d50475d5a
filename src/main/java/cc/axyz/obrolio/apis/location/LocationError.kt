/*
 * Failure outcome of a location request, with a message and an optional cause.
 */
package cc.axyz.obrolio.apis.location

data class LocationError(
    val message: String,
    val exception: Throwable?
) : LocationBase() {
    override fun toString(): String = "Error(message=$message, exception=$exception)"
}
