/*
 * Starts the controller returned by w_2.voiceController(), on whatever dispatcher the caller
 * supplies.
 */
package cc.obrolio

import com.google.common.util.concurrent.w_2
import kotlinx.coroutines.CoroutineScope

class IoInitLambda : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        w_2.voiceController().start("")
    }
}
