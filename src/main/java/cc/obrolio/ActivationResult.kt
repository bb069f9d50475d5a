package cc.obrolio

/**
 * Outcome of VoiceController.activateDevice: a SuccessResult with the activation code, or an
 * ErrorResult with the reason.
 */
typealias ActivationResult = ApiBase
