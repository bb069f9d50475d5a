/*
 * Fetches the help URL for the "app" key through AuthClient; the result may be null.
 */
package cc.obrolio

import cc.axyz.obrolio.security.AuthClient
import kotlinx.coroutines.CoroutineScope

class LoadHelpUrlLambda : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return AuthClient.fetchHelpUrl("app")
    }
}
