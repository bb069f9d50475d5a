/*
 * Keeps a private factory lambda that builds a new ReportInstallProgressLambda per call.
 */
package cc.axyz.obrolio.rpc

private val methodScope: () -> ReportInstallProgressLambda = { ReportInstallProgressLambda() }
