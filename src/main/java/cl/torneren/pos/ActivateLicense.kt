/*
 * Runs license activation with the given code on the IO dispatcher. It then clears the activating
 * flag before applying the result to the gate state.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activateLicense(
    context: Context,
    normalizedCode: String,
    activating: MutableState<Boolean>,
    state: MutableState<LicenseGateState>,
) {
    val result = withContext(Dispatchers.IO) {
        TornerenLicenseManager.activate(context, normalizedCode)
    }
    activating.value = false
    tornerenLicenseGateApplyResult(state, result)
}
