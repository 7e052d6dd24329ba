/*
 * Runs MainActivity under Robolectric against the stub server to check channel playback and the
 * EPG guide. The order-0 rule resets the app's stores and adds one Europa list before the order-1
 * Compose rule launches the activity, so each test starts on that list's groups. Each test clicks
 * rows found by text and click action, then polls with waitFor, which moves the main looper on
 * between checks. One test checks that playback sends this run's User-Agent and that a dead stream
 * ends in the failure text. The other turns Pro on, adds the stub XMLTV source and opens the
 * guide.
 */
package com.lorbevan.tv.ui.player

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorbevan.tv.LorbeVanApplication
import com.lorbevan.tv.MainActivity
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.settings.dataStore
import com.lorbevan.tv.host.HostDecoders
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServers

/** El reproductor y la guía EPG, abiertos por la ruta player de LorbeVanApp. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class PlayerTest {
    /**
     * JUnit 4 builds a new instance for each test method, so this call runs before every test; its
     * result is the URL prefix for lists, streams and the EPG.
     */
    private val base = StubServers.start()
    /**
     * Getters, so each use fetches the application context at that moment rather than at
     * construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<LorbeVanApplication>()
    private val repo get() = app.settingsRepository
    /**
     * nanoTime gives each run its own agent, so the agent the stub server last saw can only match
     * if this run's playback sent it.
     */
    private val userAgent = "PruebaTV/${System.nanoTime()}"

    /** Runs before the activity starts: the stub's Europa list only, a User-Agent, no EPG source. */
    @get:Rule(order = 0)
    val reset = object : ExternalResource() {
        override fun before() = runBlocking {
            // Set here so it is in place before the order-1 rule launches the activity.
            System.setProperty("lorbevan.serverBase", base)
            HostDecoders.register()
            // first() takes the current snapshot of each flow; deleting every entry leaves the
            // Europa list, added below, as the only saved list.
            repo.savedLists.first().forEach { repo.delete(it.id) }
            repo.epgSources.first().forEach { repo.deleteEpgSource(it.id) }
            repo.saveResumeLastChannel(false)
            // An empty last channel means lastChannelId can only equal the played channel's id
            // once this test has played it.
            repo.saveLastChannelId("")
            repo.saveUserAgent(userAgent)
            app.dataStore.edit { it[booleanPreferencesKey("is_pro")] = false }
            repo.addList(PlaylistSource.M3u("$base/lists/europa.m3u"), "Europa")
            // Makes runBlocking yield Unit, matching before()'s return type instead of addList's
            // result.
            Unit
        }
    }

    /** Queued effects run on the test thread: the rail's EPG navigates after a store read, off the default unconfined one. */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun okOnAChannelPlaysItWithTheUserAgentAndADeadStreamFails() {
        waitFor { exists("Documentales") }
        row("Documentales").performClick()
        waitFor { exists("Mundo Documental") }
        row("Mundo Documental").performClick()
        // Reads the channel's id from the cached channels of the first, and only, saved list.
        val id = runBlocking { repo.cachedChannelsFor(repo.savedLists.first()[0].id) }.first { it.name == "Mundo Documental" }.id
        // Passes only when the last /streams/ request carried this run's agent and the app stored
        // the channel as the last one played.
        waitFor { StubServers.lastUserAgent("/streams/") == userAgent && runBlocking { repo.lastChannelId.first() } == id }
        waitFor { !exists("Cargando…") && !exists("Reconectando", substring = true) }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor { exists("Canal Caído") }
        row("Canal Caído").performClick()
        // The dead stream shows the first of three reconnect attempts, then the failure text once
        // the retries run out as the looper advances.
        waitFor { exists("Reconectando… (intento 1 de 3)") }
        waitFor { exists("No se pudo reproducir el canal.") }
    }

    @Test
    fun guideImportsTheStubXmltvAndShowsProgrammes() {
        runBlocking {
            // Reverses the rule's free plan and empty EPG list for this test only.
            app.dataStore.edit { it[booleanPreferencesKey("is_pro")] = true }
            repo.addEpgSource("$base/epg.xml")
        }
        waitFor { exists("Documentales") }
        compose.onNodeWithContentDescription("EPG").performClick()
        waitFor { exists("Guía") && exists("Sol Noticias") && exists("El Debate") && exists("Mundo Documental") }
    }

    /**
     * onNode fails if more than one node matches, so the click action narrows out labels that are
     * not rows.
     */
    private fun row(text: String) = compose.onNode(hasText(text) and hasClickAction())

    private fun exists(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /** The player's retries and the stores run on the main looper's clock: move it on while waiting. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(60_000) {
        // Each poll moves the clock 500 ms and runs whatever came due before the condition is
        // read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        condition()
    }
}
