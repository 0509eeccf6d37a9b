/*
 * Revalidates the stored license on the IO dispatcher and applies the result to the gate state.
 * Unlike activation, no progress flag is changed.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun retryLicense(
    context: Context,
    state: MutableState<LicenseGateState>,
) {
    val result = withContext(Dispatchers.IO) {
        TornerenLicenseManager.validate(context)
    }
    tornerenLicenseGateApplyResult(state, result)
}
