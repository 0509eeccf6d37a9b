/*
 * Validates the license on the calling thread and returns the manager's result unchanged.
 */
package cl.torneren.pos

import android.content.Context

fun validateLicenseLambda(context: Context): TornerenLicenseResult =
    TornerenLicenseManager.validate(context)
