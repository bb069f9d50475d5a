/*
 * Singleton factory whose every invocation builds a new VoiceController.
 */
package cc.obrolio

object VoiceControllerFactory : Function0<VoiceController> {
    override fun invoke(): VoiceController = VoiceController()
}
