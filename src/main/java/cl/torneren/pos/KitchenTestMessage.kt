/*
 * Writes a kitchen test's result text into the shared message state.
 */
package cl.torneren.pos

import androidx.compose.runtime.MutableState

fun showKitchenTestMessage(
    result: String,
    message: MutableState<String>
) {
    message.value = result
}
