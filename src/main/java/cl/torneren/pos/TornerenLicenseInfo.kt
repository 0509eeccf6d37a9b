/*
 * Holds license details as plain values. Trial, period-end and server times are nullable strings,
 * and offline grace is a count of hours.
 */
package cl.torneren.pos

data class TornerenLicenseInfo(
    val status: String,
    val plan: String,
    val planName: String,
    val businessName: String,
    val modules: List<String>,
    val trialStartedAt: String?,
    val trialEndsAt: String?,
    val currentPeriodEndsAt: String?,
    val offlineGraceHours: Int,
    val serverTime: String?
)
