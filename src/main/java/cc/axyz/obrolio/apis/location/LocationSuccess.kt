/*
 * Successful location outcome that wraps one LocationData fix.
 */
package cc.axyz.obrolio.apis.location

data class LocationSuccess(
    val data: LocationData
) : LocationBase() {
    override fun toString(): String = "Success(data=$data)"
}
