/*
 * Runs the clock guard check tagged "RECOVERY" and turns its result into the two warning texts
 * shown in the UI.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun checkRecoveryClock(
    context: Context,
    clockWarning: MutableState<String>,
    cashGateWarning: MutableState<String>
) {
    val clockCheck = TornerenClockGuard.check(context, "RECOVERY")
    clockWarning.value = if (clockCheck.safe) "" else clockCheck.message
    // The cash gate warning is cleared only when the clock is safe; an unsafe result leaves it as
    // it was.
    if (clockCheck.safe) {
        cashGateWarning.value = ""
    }
}
