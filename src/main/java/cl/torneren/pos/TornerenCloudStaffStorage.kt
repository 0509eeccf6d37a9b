/*
 * Stores the cloud-supplied staff list in private shared preferences as a JSON array next to a
 * version number, and checks PINs against it. save writes both keys in one edit, and load parses
 * them back, uppercasing roles and ordering by sortOrder. The other queries reread storage through
 * load each time rather than caching. findActiveByPin hashes the trimmed PIN with each profile's
 * salt and returns the first active match as a session user.
 */
package cl.torneren.pos

import android.content.Context

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TornerenCloudStaffStorage {
    private const val PREFS = "torneren_cloud_staff"
    private const val KEY_VERSION = "version"
    private const val KEY_STAFF = "staff"

    /**
     * Reads 0 until save has stored a version, and isCloudManaged tests exactly that.
     */
    fun version(context: Context): Long = context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getLong(KEY_VERSION, 0L)

    fun load(context: Context): List<TornerenCloudStaffProfile> {
        val raw = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_STAFF, null)
            .orEmpty()
        // A missing key becomes an empty string here, so both absent and blank data yield an empty
        // list.
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // A missing sortOrder falls back to the array position, so input without one
                    // keeps its order; active defaults to true.
                    add(
                        TornerenCloudStaffProfile(
                            cloudId = item.optString("cloudId"),
                            name = item.optString("name"),
                            role = item.optString("role").uppercase(),
                            pinSalt = item.optString("pinSalt"),
                            pinHash = item.optString("pinHash"),
                            active = item.optBoolean("active", true),
                            sortOrder = item.optInt("sortOrder", index)
                        )
                    )
                }
            }.sortedBy { it.sortOrder }
        } catch (_: Exception) {
            // Any parse failure, such as a non-object element, discards the whole list rather than
            // keeping the entries read so far.
            emptyList()
        }
    }

    fun hasProfiles(context: Context): Boolean = load(context).isNotEmpty()

    fun isCloudManaged(context: Context): Boolean = version(context) > 0L

    @Throws(JSONException::class)
    fun save(
        context: Context,
        version: Long,
        profiles: List<TornerenCloudStaffProfile>
    ) {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(
                JSONObject()
                    .put("cloudId", profile.cloudId)
                    .put("name", profile.name)
                    .put("role", profile.role)
                    .put("pinSalt", profile.pinSalt)
                    .put("pinHash", profile.pinHash)
                    .put("active", profile.active)
                    .put("sortOrder", profile.sortOrder)
            )
        }
        // apply writes asynchronously, but both keys change in the same edit.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_VERSION, version)
            .putString(KEY_STAFF, array.toString())
            .apply()
    }

    fun findActiveByPin(context: Context, pin: String): TornerenSessionUser? {
        val value = pin.trim()
        if (value.isBlank()) return null
        // Profiles with a blank salt never match; when several match, the one with the lowest
        // sortOrder wins.
        return load(context).firstOrNull { profile ->
            profile.active && profile.pinSalt.isNotBlank() &&
                profile.pinHash.equals(sha256("${profile.pinSalt}:$value"), ignoreCase = true)
        }?.sessionUser()
    }

    /**
     * Yields 64 lowercase hex characters, and the stored hash is compared ignoring case.
     */
    private fun sha256(value: String): String = MessageDigest
        .getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
