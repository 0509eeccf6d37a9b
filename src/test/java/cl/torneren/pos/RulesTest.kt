/*
 * Checks rules that need no screen. These are the business day and order-number bounds, which
 * update APK URLs and versions are accepted, matching cloud staff PINs against salted hashes, and
 * gating professional modules by plan and switch. The helpers write to the real prefs and storage,
 * so each test sets up what it reads, and later saves in a test change what it reads next.
 */
package cl.torneren.pos

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import cl.torneren.pos.model.CashSession
import java.security.MessageDigest
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Epoch milliseconds for one fixed day at the given hour and minute in America/Santiago.
     * Seconds and milliseconds are zeroed so results compare exactly.
     */
    private fun santiago(hour: Int, minute: Int) = Calendar.getInstance(TimeZone.getTimeZone("America/Santiago")).apply {
        set(2026, Calendar.MARCH, 10, hour, minute, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test fun theBusinessDayTurnsAtFiveAndOrderNumbersFollowTheResetMode() {
        // At 04:59 the business day is still the previous calendar day; at 05:00 it turns to the
        // current one.
        assertEquals("2026-03-09", cashBusinessDay(santiago(4, 59)))
        assertEquals("2026-03-10", cashBusinessDay(santiago(5, 0)))
        // From 02:00, the business day ends at 05:00 the same morning.
        assertEquals(santiago(5, 0), cashBusinessDayEnd(santiago(2, 0)))
        val now = System.currentTimeMillis()
        val session = CashSession(userId = 1, cashierName = "Ana", foodTruck = "T", openedAt = now - 3_600_000, openingCash = 0)
        // In the default mode, read before any save in this test, the bounds hold now and span
        // about a day.
        val (start, end) = getOrderNumberBounds(context, mutableStateOf(null), session)
        assertTrue(now in start until end)
        // 23 to 25 hours, leaving room for a daylight-saving change.
        assertTrue(end - start in 23 * 3_600_000L..25 * 3_600_000L)
        // SHIFT starts the numbering at the session's opening.
        TornerenOrderNumberSettingsStorage.save(context, TornerenOrderResetMode.SHIFT)
        assertEquals(session.openedAt, getOrderNumberBounds(context, mutableStateOf(null), session).first)
        TornerenOrderNumberSettingsStorage.save(context, TornerenOrderResetMode.NEVER)
        // NEVER takes every time, from 0 to Long.MAX_VALUE.
        assertEquals(0L to Long.MAX_VALUE, getOrderNumberBounds(context, mutableStateOf(null), session))
    }

    @Test fun onlyAStrictlyNewerApkFromTheOfficialStorageIsAccepted() {
        // One URL is accepted. Each refused URL below differs from it in a single part: scheme,
        // port, user info, host, path or file extension.
        assertTrue(LuxcenitReleasePolicy.isOfficialApkUrl("https://pos-cloud.example/storage/v1/object/public/pos.apk"))
        listOf(
            "http://pos-cloud.example/storage/v1/object/public/pos.apk",
            "https://pos-cloud.example:8443/storage/v1/object/public/pos.apk",
            "https://user@pos-cloud.example/storage/v1/object/public/pos.apk",
            "https://other.example/storage/v1/object/public/pos.apk",
            "https://pos-cloud.example/storage/v1/object/private/pos.apk",
            "https://pos-cloud.example/storage/v1/object/public/pos.zip"
        ).forEach { assertFalse(it, LuxcenitReleasePolicy.isOfficialApkUrl(it)) }
        // isUpgrade needs the second version strictly above the first, so equal versions are
        // refused.
        assertFalse(LuxcenitReleasePolicy.isUpgrade(2, 2))
        assertTrue(LuxcenitReleasePolicy.isUpgrade(1, 2))
        // A three-character value is not accepted as a SHA-256.
        assertFalse(LuxcenitReleasePolicy.validSha256("abc"))
    }

    @Test fun cloudStaffPinsMatchTheirSaltedHashOnlyForActiveProfiles() {
        // Lowercase hex SHA-256 of the salt and PIN joined by a colon; profile a matches PIN 1111
        // through its hash of s1:1111.
        fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
        TornerenCloudStaffStorage.save(context, 3, listOf(
            TornerenCloudStaffProfile("a", "Ana", "CASHIER", "s1", hash("s1:1111"), true, 0),
            TornerenCloudStaffProfile("b", "Beto", "CASHIER", "s2", hash("s2:2222"), false, 1),
            TornerenCloudStaffProfile("c", "Caro", "ADMIN", "", hash(":3333"), true, 2)
        ))
        assertTrue(TornerenCloudStaffStorage.isCloudManaged(context))
        // The PIN is trimmed before matching, so " 1111 " finds the first profile.
        assertEquals("Ana", TornerenCloudStaffStorage.findActiveByPin(context, " 1111 ")?.name)
        assertEquals("a", TornerenCloudStaffStorage.findActiveByPin(context, "1111")?.cloudId)
        // The second profile's PIN matches its hash, but the profile is inactive, so nothing is
        // found.
        assertNull(TornerenCloudStaffStorage.findActiveByPin(context, "2222"))
        // The third profile is active, yet its PIN finds nothing.
        assertNull(TornerenCloudStaffStorage.findActiveByPin(context, "3333"))
    }

    @Test fun professionalModulesNeedThePlanAndTheirSwitch() {
        val prefs = context.getSharedPreferences("torneren_cloud_license", Context.MODE_PRIVATE)
        // Prefs for a licensed device on BASICO.
        prefs.edit().putString("device_token", "t").putString("plan", "BASICO").putString("business_name", "T").commit()
        try {
            // Enabling a module under BASICO throws instead of storing the switch.
            ProfessionalAccess.setEnabled(context, TornerenModule.OPEN_TICKETS, true)
            fail("BASICO has no professional modules")
        } catch (e: IllegalArgumentException) {
            assertEquals("Disponible desde el plan Profesional", e.message)
        }
        // Surrounding spaces and lower case don't stop this plan from counting as a professional
        // one.
        prefs.edit().putString("plan", " empresa ").commit()
        // Under that plan the switch still starts off.
        assertFalse(ProfessionalAccess.enabled(context, TornerenModule.OPEN_TICKETS))
        ProfessionalAccess.setEnabled(context, TornerenModule.OPEN_TICKETS, true)
        assertTrue(ProfessionalAccess.enabled(context, TornerenModule.OPEN_TICKETS))
        prefs.edit().putString("plan", "BASICO").commit()
        // Back on BASICO the module reads as off, even though its switch was turned on.
        assertFalse(ProfessionalAccess.enabled(context, TornerenModule.OPEN_TICKETS))
    }
}
