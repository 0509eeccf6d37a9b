/*
 * Runs TornerenClockGuard's "RECOVERY" check and shows its message in clockWarning only when the
 * status is unsafe.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun checkClockRecovery(context: Context, clockWarning: MutableState<String>) {
    val status = TornerenClockGuard.check(context, "RECOVERY")
    clockWarning.value = if (status.safe) "" else status.message
}
