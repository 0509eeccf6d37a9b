/*
 * Creates or updates a staff profile in the cloud, then reloads the local staff list. If the
 * logged-in user saved a new PIN for their own profile, it also updates the session PIN, and
 * finally reports the result.
 */
package cl.torneren.pos

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun saveStaffProfileAndRefresh(
    context: Context,
    staffId: String?,
    profileName: String,
    profileRole: String,
    profilePin: String,
    profileActive: Boolean,
    onResult: (Boolean, String) -> Unit,
    sessionPin: MutableState<String>,
    cloudStaff: MutableState<List<TornerenCloudStaffProfile>>,
    loggedUser: MutableState<TornerenSessionUser?>
) {
    val result = TornerenCloudSyncManager.saveStaffProfile(
        context,
        sessionPin.value,
        staffId,
        profileName,
        profileRole,
        profilePin,
        profileActive
    )
    // The list is reloaded whatever the save result is.
    cloudStaff.value = TornerenCloudStaffStorage.load(context)
    // Keep the session PIN in sync when the logged-in user changed their own PIN
    if (result.ok && profilePin.isNotBlank() && staffId != null && staffId == loggedUser.value?.cloudId) {
        sessionPin.value = profilePin
    }
    onResult(result.ok, result.message)
}
