/*
 * Marks a cloud check as running, stores the connection result from TornerenUpdateManager, then
 * clears the running flag.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun checkCloudOnline(context: Context, cloudChecking: MutableState<Boolean>, cloudOnline: MutableState<Boolean>) {
    cloudChecking.value = true
    val online = TornerenUpdateManager.checkConnection(context)
    cloudOnline.value = online
    cloudChecking.value = false
}
