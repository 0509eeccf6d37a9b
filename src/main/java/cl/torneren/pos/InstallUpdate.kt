/*
 * Installs an update only when it carries both an APK URL and a SHA-256 hash; it prepares the
 * verified APK, then opens the installer with it. Every failure, whether missing data, a failed
 * check or an exception, ends as text in updateInstallError. installingUpdate is reset even on the
 * early return.
 */
package cl.torneren.pos

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun installUpdate(
    update: TornerenAppUpdateInfo,
    context: Context,
    updateInstallError: MutableState<String?>,
    installingUpdate: MutableState<Boolean>
) {
    try {
        if (update.apkUrl == null || update.sha256 == null) {
            updateInstallError.value = "La actualización aún no tiene una APK firmada con SHA-256 oficial. Contacta al administrador."
            return
        }
        TornerenUpdateManager.prepareVerifiedApk(context, update)
            .onSuccess { verifiedApk -> TornerenUpdateManager.openVerifiedApkInstaller(context, verifiedApk) }
            .onFailure { updateInstallError.value = it.message ?: "No se pudo verificar la APK" }
    } catch (installError: Exception) {
        updateInstallError.value = installError.message ?: "Instalación no disponible"
    } finally {
        installingUpdate.value = false
    }
}
