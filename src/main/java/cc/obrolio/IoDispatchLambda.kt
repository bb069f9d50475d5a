/*
 * Switches to Dispatchers.IO and runs IoInitLambda there, suspending the caller until its start
 * call returns.
 */
package cc.obrolio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IoDispatchLambda : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO, IoInitLambda())
    }
}
