/*
 * Robolectric start-up tests against stub servers. A rule ordered before the compose rule points
 * the app at the stub base URL, clears every saved list and turns resume on, so each activity
 * launch starts from a known state. One test checks the empty first screen. The other saves a list
 * and a last channel, recreates the activity and waits for a stream request.
 */
package com.lorbevan.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.host.HostDecoders
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServers

/** Job 1: the first screen follows the saved lists, and resume reopens the last channel. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    /**
     * Started when the test class is built. The returned base URL is used both as the server
     * property and in the playlist address.
     */
    private val base = StubServers.start()
    private val app get() = ApplicationProvider.getApplicationContext<LorbeVanApplication>()
    private val repo get() = app.settingsRepository

    /**
     * Order 0 runs before the compose rule (order 1), so settings are reset before MainActivity is
     * launched.
     */
    @get:Rule(order = 0)
    val reset = object : ExternalResource() {
        override fun before() = runBlocking {
            // Code that reads this property, such as the update URL in SettingsScreen, targets the
            // stub servers instead of its built-in address.
            System.setProperty("lorbevan.serverBase", base)
            HostDecoders.register()
            // Deletes every saved list, so each test begins with none.
            repo.savedLists.first().forEach { repo.delete(it.id) }
            repo.saveResumeLastChannel(true)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun withNoListTheAppOpensOnAddList() {
        // With no saved list, the test passes as soon as any node shows "Vincular TV".
        waitFor { compose.onAllNodesWithText("Vincular TV").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun withResumeOnTheLastChannelPlaysAtStart() {
        val source = PlaylistSource.M3u("$base/lists/europa.m3u")
        val lastId = runBlocking {
            repo.addList(source, "Europa")
            // Picks the channel named "Mundo Documental" and stores its id as the last channel
            // before the restart.
            app.playlistRepository.fetch(source).first { it.name == "Mundo Documental" }.id
                .also { repo.saveLastChannelId(it) }
        }
        // Counts stream requests so far, so only requests made after the restart count.
        val before = StubServers.requestCount("/streams/")
        // Reopened with a list saved: the start loads it and resumes the last channel.
        compose.activityRule.scenario.recreate()
        waitFor { StubServers.requestCount("/streams/") > before }
        // The resume at start leaves the saved last channel id as it was.
        assertEquals(lastId, runBlocking { repo.lastChannelId.first() })
    }

    /**
     * Polls for up to 30 seconds. Each check first idles the main looper for 500 ms, so posted UI
     * and coroutine work runs between checks.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        condition()
    }
}
