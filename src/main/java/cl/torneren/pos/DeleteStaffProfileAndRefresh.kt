/*
 * Deletes a staff profile in the cloud with the current session PIN, then reloads the local staff
 * list and reports success and message.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun deleteStaffProfileAndRefresh(
    context: Context,
    staffId: String,
    onResult: (Boolean, String) -> Unit,
    sessionPin: MutableState<String>,
    cloudStaff: MutableState<List<TornerenCloudStaffProfile>>
) {
    val result = TornerenCloudSyncManager.deleteStaffProfile(context, sessionPin.value, staffId)
    // The list is reloaded even when the delete fails.
    cloudStaff.value = TornerenCloudStaffStorage.load(context)
    onResult(result.ok, result.message)
}
