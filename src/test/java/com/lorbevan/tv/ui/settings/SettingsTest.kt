/*
 * Runs the settings screen in MainActivity under Robolectric against the stub server. It covers
 * the pickers' saved values, the update check, download and install, and the message shown when
 * the server is gone. The order-0 rule points the app at the stub, clears lists, resets language,
 * buffer and resume, and denies install permission, all before the activity launches. The helper
 * pick opens a row, chooses an option and confirms with Aceptar. The helper download waits for the
 * offered version, starts the download and waits for Instalar, and waitFor polls while moving the
 * main looper on.
 */
package com.lorbevan.tv.ui.settings

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorbevan.tv.LorbeVanApplication
import com.lorbevan.tv.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServers

/** Ajustes (SettingsScreen tal como LorbeVanApp lo une) y el resultado de runInstall. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class SettingsTest {
    /**
     * JUnit 4 builds a new instance for each test, so this call runs before every test.
     */
    private val base = StubServers.start()
    private val app get() = ApplicationProvider.getApplicationContext<LorbeVanApplication>()
    private val repo get() = app.settingsRepository

    @get:Rule(order = 0)
    val reset = object : ExternalResource() {
        override fun before() = runBlocking {
            System.setProperty("lorbevan.serverBase", base)
            repo.savedLists.first().forEach { repo.delete(it.id) }
            // Each of these values differs from the one the first test picks, so the stored triple
            // can only match after the saves.
            repo.saveLanguage("es")
            repo.saveBufferPreset("normal")
            repo.saveResumeLastChannel(true)
            // Reset each time because the second test needs the permission screen first, while the
            // first test grants the permission.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // static in Robolectric
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun pickersSaveAndTheUpdateIsCheckedDownloadedAndInstalled() {
        compose.onNodeWithContentDescription("Ajustes").performClick()
        pick("Idioma", "English")
        pick("Buffer", "Alto")
        pick("Reanudar el último canal", "No")
        // English is stored as "en" and Alto as "high"; the wait lasts until all three stores hold
        // the new values.
        waitFor { runBlocking { Triple(repo.language.first(), repo.bufferPreset.first(), repo.resumeLastChannel.first()) } == Triple("en", "high", false) }
        compose.onNodeWithText("Alto").assertExists()

        download()
        // The relative path is resolved from the test run's working directory; the downloaded
        // update.apk must be as long as the stub's apk.
        assertEquals(File("stubs/data/update/app.apk").length(), File(app.filesDir, "update.apk").length())
        // With the permission granted, Instalar goes on to the installer rather than to the
        // permission screen.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Instalar").performClick()
        // Robolectric's PackageInstaller reports no status: the app shows that outcome.
        waitFor { has("No se pudo instalar.") }

        // With the stub server stopped, the version check made when Ajustes reopens is expected to
        // fail.
        StubServers.stop()
        compose.onNodeWithContentDescription("Ajustes").performClick()
        waitFor { compose.onAllNodes(hasText("No se pudo comprobar la versión", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun installAsksForThePermissionThenShowsTheInstallerSuccess() {
        val context = compose.activity
        compose.onNodeWithContentDescription("Ajustes").performClick()
        download()
        compose.onNodeWithText("Instalar").performClick()
        compose.waitForIdle()
        // Without the permission, Instalar starts the system screen for unknown sources, read from
        // the shadow's queue of started activities, and the button stays.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(context).nextStartedActivity.action)
        compose.onNodeWithText("Instalar").assertExists()

        // The system's answer for the next session: a success.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Next id is the largest existing session id plus one, or 1 when there are none; for
        // example, sessions 3 and 5 give 6. The test expects the installer to give the app's next
        // session that id.
        val next = (context.packageManager.packageInstaller.allSessions.maxOfOrNull { it.sessionId } ?: 0) + 1
        // Sticky, so a receiver registered after this send still gets the success status.
        context.sendStickyBroadcast(Intent("com.lorbevan.tv.INSTALL_STATUS.$next").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        compose.onNodeWithText("Instalar").performClick()
        waitFor { has("Versión 0.6 instalada.") }
    }

    private fun download() {
        // Waits until the update check shows the version the stub server offers.
        waitFor { has("Nueva versión disponible: 0.6") }
        compose.onNodeWithText("Descargar actualización").performClick()
        // Instalar appears once the download has finished.
        waitFor { has("Instalar") }
    }

    private fun pick(row: String, option: String) {
        compose.onNodeWithText(row).performClick()
        compose.onNodeWithText(option).performClick()
        compose.onNodeWithText("Aceptar").performClick()
    }

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The same polling as the player test, but with a 20 000 ms limit.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        condition()
    }
}
