package cc.axyz.obrolio.security

/**
 * The shared client for licence verification against the vendor servers.
 */
object ActivationApiHolder {
    val api = AuthClient()
}
