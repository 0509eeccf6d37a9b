/*
 * Wraps the ML Kit code scanner so callers get exactly one answer per successful or failed scan: a
 * trimmed, non-blank code through onResult, or a Spanish message through onError.
 */
package cl.torneren.pos

import android.app.Activity
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

object BarcodeScannerManager {

    fun scan(
        activity: Activity,
        onResult: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val client = GmsBarcodeScanning.getClient(activity)

        client
            .startScan()
            .addOnSuccessListener { barcode ->
                val code = barcode.rawValue?.trim().orEmpty()
                if (code.isBlank()) {
                    onError("El código escaneado está vacío")
                } else {
                    onResult(code)
                }
            }
            .addOnCanceledListener {
                // No mostramos error si cancela
            }
            .addOnFailureListener { e ->
                onError("No se pudo escanear: ${e.message ?: "error desconocido"}")
            }
    }
}
