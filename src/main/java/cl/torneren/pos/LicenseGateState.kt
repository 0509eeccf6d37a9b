/*
 * The license gate is in one of four states: still checking, activation needed, authorized
 * (possibly offline), or blocked with a message.
 */
package cl.torneren.pos

sealed class LicenseGateState {
    data object Checking : LicenseGateState()
    data class Activation(val message: String? = null) : LicenseGateState()
    data class Authorized(val info: TornerenLicenseInfo, val offline: Boolean) : LicenseGateState()
    data class Blocked(val message: String) : LicenseGateState()
}
