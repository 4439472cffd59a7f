/*
 * Publishes a newer build to the StandIn server's update endpoint and checks the update offer that
 * MainActivity shows. The tests cover the download, with its progress, into cacheDir/updates; the
 * handoff to the package installer through a FileProvider VIEW intent; and snoozing with "Позже".
 * publishNewer reads the current versionCode and publishes one above it, so the offer always
 * outranks what the server had. The apk is a fixed 300,000-byte pattern, compared byte for byte
 * after the download.
 */
package ru.privelor.app.ui

import android.content.Intent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.privelor.app.AuraScreen
import ru.privelor.app.StandIn

/** The self-update offer from MainActivity against the stand-in's published builds. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private lateinit var screen: AuraScreen
    /**
     * Bytes cycle 0, 1, …, 250, 0, 1, …, so a reordered or dropped chunk changes the content.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }

    @After
    fun close() {
        // Only tests that open a screen set it.
        if (::screen.isInitialized) screen.close()
    }

    /** Publishes a build above whatever the server offers now; gives its versionCode. */
    private fun publishNewer(): Int {
        StandIn.ensure()
        // If the fetch or its parsing fails, 31 is assumed; e.g. a server offering 40 leads to
        // publishing 41, named "9.41".
        val current = runCatching { JSONObject(String(StandIn.fetch("/api/app/update"))).getInt("versionCode") }.getOrDefault(31)
        StandIn.publishUpdate(current + 1, "9.${current + 1}", "Быстрее и надёжнее", apk)
        return current + 1
    }

    @Test
    fun newerVersionIsDownloadedWithProgressAndHandedToTheInstaller() {
        val code = publishNewer()
        val app = RuntimeEnvironment.getApplication()
        // Allowed before MainActivity starts, so the app may hand the file to the installer.
        screen = AuraScreen.start { shadowOf(app.packageManager).setCanRequestPackageInstalls(true) }
        screen.waitFor("Версия 9.$code")
        screen.waitFor("Быстрее и надёжнее")
        screen.click("Установить")
        screen.waitFor("0%")
        // Started activities other than a VIEW intent are consumed and skipped while waiting.
        val install = screen.waitUntil("the installer") { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("ru.privelor.app.fileprovider", install.data!!.authority)
        // The file is named after the versionCode and must match the published bytes exactly.
        assertArrayEquals(apk, File(app.cacheDir, "updates/aura-$code.apk").readBytes())
    }

    @Test
    fun downloadReportsProgressUpToTheWhole() {
        publishNewer()
        val offer = runBlocking { fetchLatestAppUpdate() }!!
        val seen = mutableListOf<Float>()
        val file = downloadUpdateFile(RuntimeEnvironment.getApplication(), offer) { seen += it }!!
        assertEquals(apk.size.toLong(), file.length())
        // Progress is reported more than once, never goes down, and ends at exactly 1f.
        assertTrue(seen.size > 1 && seen.zipWithNext().all { (a, b) -> a <= b } && seen.last() == 1f)
    }

    @Test
    fun laterSnoozesTheOffer() {
        val code = publishNewer()
        screen = AuraScreen.start()
        screen.click("Позже")
        screen.waitUntil("the offer to go") { true.takeUnless { screen.shows("Версия 9.$code") } }
        // The snooze is stored against this versionCode.
        assertTrue(screen.prefs.isAppUpdateSnoozed(code))
    }
}
