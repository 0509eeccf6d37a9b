// Stand-in (device): the Google Play services camera code scanner cannot run here (no Play
// services, no camera). It keeps only the members BarcodeScannerManager calls. The code that the
// "camera" sees is the system property stubs.camera.code, set by the run (a test or the start);
// with none set, the scan reports a failure through the same listeners.
package com.google.mlkit.vision.codescanner

import android.app.Activity

object GmsBarcodeScanning {
    fun getClient(activity: Activity): GmsBarcodeScanner = GmsBarcodeScanner()
}

class GmsBarcodeScanner internal constructor() {
    fun startScan(): ScanTask {
        val code = System.getProperty("stubs.camera.code")
        return if (code == null) ScanTask(null, Exception("no hay cámara")) else ScanTask(Barcode(code), null)
    }
}

class Barcode(val rawValue: String?)

/** A scan already finished: each listener is called at once when its outcome is the one it waits for. */
class ScanTask internal constructor(private val result: Barcode?, private val failure: Exception?) {
    fun addOnSuccessListener(listener: (Barcode) -> Unit): ScanTask = apply { result?.let(listener) }

    fun addOnCanceledListener(listener: () -> Unit): ScanTask = this

    fun addOnFailureListener(listener: (Exception) -> Unit): ScanTask = apply { failure?.let(listener) }
}
