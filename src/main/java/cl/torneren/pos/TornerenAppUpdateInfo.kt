/*
 * Describes an offered update; the APK link and checksum may be absent.
 */
package cl.torneren.pos

data class TornerenAppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val mandatory: Boolean,
    val releaseNotes: String?,
    val apkUrl: String? = null,
    val sha256: String? = null,
)
