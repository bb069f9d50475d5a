package cc.axyz.obrolio.fragment

/**
 * The settings screen disconnects Shizuku under this name.
 */
typealias ShizukuController = control.ServiceController
