/*
 * Four outcomes of a license check for callers to branch on; Authorized defaults offline to false,
 * and NeedsActivation carries a default Spanish prompt asking for the activation code.
 */
package cl.torneren.pos

/**
 * Outcome of a license check; only Authorized carries TornerenLicenseInfo.
 */
sealed class TornerenLicenseResult {
    data class Authorized(val info: TornerenLicenseInfo, val offline: Boolean = false) : TornerenLicenseResult()
    data class NeedsActivation(val message: String = "Ingresa tu código de activación.") : TornerenLicenseResult()
    data class Error(val message: String) : TornerenLicenseResult()
    data class Blocked(val message: String) : TornerenLicenseResult()
}
