/*
 * Syncs staff profiles from the cloud, then reloads the local list and reports success and
 * message.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun syncStaffAndRefresh(
    context: Context,
    onResult: (Boolean, String) -> Unit,
    cloudStaff: MutableState<List<TornerenCloudStaffProfile>>
) {
    val result = TornerenCloudSyncManager.syncStaff(context)
    // The list is reloaded even when the sync fails.
    cloudStaff.value = TornerenCloudStaffStorage.load(context)
    onResult(result.ok, result.message)
}
