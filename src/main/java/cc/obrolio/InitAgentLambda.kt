package cc.obrolio

import com.google.common.util.concurrent.w_2

class InitAgentLambda(private val activity: MainActivity) {
    /**
     * Device activation is delegated to w_2.voiceController(), passing this activity.
     */
    suspend operator fun invoke() = w_2.voiceController().activateDevice(activity)
}
