/*
 * Validates update candidates: an APK link must be a plain HTTPS URL on the cloud host under the
 * public storage path, a checksum must be 64 hex characters, and a version must be strictly newer.
 */
package cl.torneren.pos

import java.net.URL

object LuxcenitReleasePolicy {
    const val CLOUD_HOST = "pos-cloud.example"

    /**
     * A malformed URL throws and becomes false; port -1 means no explicit port, so even a
     * written-out :443 is rejected.
     */
    fun isOfficialApkUrl(raw: String): Boolean = runCatching {
        val url = URL(raw)
        url.protocol == "https" &&
            url.host.equals(CLOUD_HOST, true) &&
            url.port == -1 &&
            url.userInfo == null &&
            url.path.startsWith("/storage/v1/object/public/") &&
            url.path.endsWith(".apk", true)
    }.getOrDefault(false)

    fun validSha256(value: String): Boolean = Regex("[0-9a-fA-F]{64}").matches(value)

    /**
     * E.g. installed 5: candidate 6 passes, 5 or 0 fails.
     */
    fun isUpgrade(installedVersionCode: Int, candidateVersionCode: Int): Boolean =
        candidateVersionCode > installedVersionCode && candidateVersionCode > 0
}
