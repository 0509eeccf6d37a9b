/*
 * Publishes a printer detection result to UI state by storing the list and the note, then clearing
 * the detecting flag.
 */
package cl.torneren.pos

import androidx.compose.runtime.MutableState

fun applyDetectedPrinters(
    result: List<TornerenDetectedPrinter>,
    note: String,
    detected: MutableState<List<TornerenDetectedPrinter>>,
    message: MutableState<String>,
    detecting: MutableState<Boolean>
) {
    detected.value = result
    message.value = note
    detecting.value = false
}
