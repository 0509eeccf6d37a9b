/*
 * Reports whether the app may use the local network.
 */
package cl.torneren.pos

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

internal object LocalNetworkAccess {
    const val permission = "android.permission.ACCESS_LOCAL_NETWORK"

    /**
     * Below API level 37 this returns true without checking; from 37 on, the permission must be
     * granted.
     */
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < 37 ||
            ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
}
