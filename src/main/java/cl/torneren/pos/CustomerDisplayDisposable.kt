/*
 * Stops the customer display server when its Compose effect is disposed.
 */
package cl.torneren.pos

import androidx.compose.runtime.DisposableEffectResult

class CustomerDisplayDisposable : DisposableEffectResult {
    override fun dispose() { CustomerDisplayServer.stop() }
}
