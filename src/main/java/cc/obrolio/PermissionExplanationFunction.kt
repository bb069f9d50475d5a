/*
 * Maps a Permission to its explanation, used as the joinToString transform.
 */
package cc.obrolio

object PermissionExplanationFunction : Function1<Permission, CharSequence> {
    override fun invoke(permission: Permission): CharSequence {
        return permission.explanation
    }
}
