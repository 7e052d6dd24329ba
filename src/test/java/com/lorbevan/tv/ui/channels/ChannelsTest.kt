/*
 * UI tests for channel browsing, search and favourites, run through MainActivity at 960×540 dp
 * against stub servers. A rule ordered before the Compose rule points the app at the stubs, clears
 * lists, favourites and the resumed channel, turns Pro on and saves two stub lists, so the
 * activity starts with both. Tests drive the screens by remote keys or clicks and poll through
 * waitFor, which moves Robolectric's main looper on at each check so coroutines and delays run.
 * The last test builds its own ChannelListViewModel with a client that stalls one list, to check
 * that a superseded load cannot overwrite a newer one.
 */
package com.lorbevan.tv.ui.channels

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorbevan.tv.LorbeVanApplication
import com.lorbevan.tv.MainActivity
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.playlist.PlaylistRepositoryImpl
import com.lorbevan.tv.data.settings.EpgSource
import com.lorbevan.tv.data.settings.dataStore
import com.lorbevan.tv.ui.epg.EpgUiState
import com.lorbevan.tv.ui.epg.EpgViewModel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServers

/** Canales, Buscar y Favoritos: ChannelListScreen tal como LorbeVanApp lo une. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class ChannelsTest {
    /**
     * Started when the test instance is built, before any rule runs, so the list URLs below can
     * use it.
     */
    private val base = StubServers.start()
    private val app get() = ApplicationProvider.getApplicationContext<LorbeVanApplication>()
    private val repo get() = app.settingsRepository

    /** Two selected lists (Pro set here, in test code: the free plan keeps one), no favourites. */
    @get:Rule(order = 0)
    val reset = object : ExternalResource() {
        // Runs before the activity launches. It sets the serverBase property the app reads, then
        // rewrites the shared store.
        override fun before() = runBlocking {
            System.setProperty("lorbevan.serverBase", base)
            repo.savedLists.first().forEach { repo.delete(it.id) }
            repo.favoriteChannelIds.first().forEach { repo.setFavorite(it, false) }
            repo.saveResumeLastChannel(false)
            // Resume is off and the last channel id is cleared, so no channel from an earlier test
            // carries over.
            repo.saveLastChannelId("")
            app.dataStore.edit { it[booleanPreferencesKey("is_pro")] = true }
            repo.addList(PlaylistSource.M3u("$base/lists/latam.m3u"), "Latam")
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS) // ids are the clock's milliseconds
            repo.addList(PlaylistSource.M3u("$base/lists/europa.m3u"), "Europa")
            // addList returns a Boolean, and before() must return Unit, so the block ends with
            // Unit.
            Unit
        }
    }

    /**
     * Order 1, so the activity launches only after the reset rule has stored the two lists.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun theRemoteBrowsesAtMostTwoColumnsToAChannelWithTheProgrammeOnAirAndBackToTheRail() {
        // At start the focus is on the first saved list.
        waitFor { exists("Europa") && focused("Latam") }
        // Lists column only: no list is open yet, so no countries and an empty grid.
        assertEquals(false, exists("México"))
        // RIGHT opens the focused list, adding its countries column.
        press(Key.DirectionRight)
        // Lists + countries; "Chile - Noticias" keeps its title (its prefix is seen once).
        waitFor { focused("Argentina") && exists("Chile - Noticias") && exists("Europa") }
        // Scoped to the activity, so this is the same EpgViewModel the screens read programme
        // titles from.
        val epg = ViewModelProvider(compose.activity)[EpgViewModel::class.java]
        // Loads the stub guide for canal1.mx only, on the UI thread the view model expects.
        compose.runOnUiThread { epg.ensureLoaded(listOf(EpgSource("g", "Guía", "$base/epg.xml")), setOf("canal1.mx")) }
        // The guide must be ready before the channel row can show "Noticias al Mediodía".
        waitFor { epg.uiState.value is EpgUiState.Ready }
        // Three presses down move from Argentina to the country whose groups are opened next.
        repeat(3) { press(Key.DirectionDown) }
        press(Key.DirectionRight)
        // Countries + groups: the lists column gives way, and the first group's channel takes the focus.
        waitFor { focused("Cine Mexicano") && !exists("Europa") }
        // LEFT leaves the channel grid for the groups column, and DOWN moves to the second group.
        press(Key.DirectionLeft)
        press(Key.DirectionDown)
        waitFor { focused("Noticias") }
        // OK opens the group, so its first channel takes the focus, with the programme now on air.
        press(Key.DirectionCenter)
        waitFor { focused("Canal Uno MX") && exists("Noticias al Mediodía") }
        // The grid now lists only the opened group's channels, so the first group's channel is
        // gone.
        assertEquals(false, exists("Cine Mexicano"))
        // Back from the player, the played channel has the focus again.
        press(Key.DirectionCenter)
        waitFor { !exists("México") } // the player has taken the screen
        // Back is sent through the dispatcher on the UI thread, as a remote's BACK would be.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor { focused("Canal Uno MX") }
        // LEFT goes back one column at a time: the open group, the open country, the lists, the rail.
        press(Key.DirectionLeft)
        waitFor { focused("Noticias") }
        press(Key.DirectionLeft)
        waitFor { focused("México") }
        press(Key.DirectionLeft)
        waitFor { focused("Latam") && exists("Europa") }
        press(Key.DirectionLeft)
        // The rail is reached once its "Buscar" label shows as text.
        waitFor { exists("Buscar") }
    }

    @Test
    fun withNoListSelectedCanalesShowsTheErrorText() {
        compose.onNodeWithContentDescription("Mis listas").performClick()
        waitFor { exists("Seleccionado") }
        // Unselecting one of the two selected lists clears the whole selection, as the next wait
        // checks.
        compose.onAllNodesWithText("Seleccionado")[0].performClick()
        waitFor { runBlocking { repo.selectedListIds.first() }.isEmpty() }
        compose.onNodeWithContentDescription("Canales").performClick()
        // With no list selected, Canales shows this text instead of a grid.
        waitFor { exists("No tienes ninguna lista seleccionada.") }
    }

    @Test
    fun searchShowsTheHintMatchesByNameAndSaysWhenNothingMatches() {
        waitFor { exists("Europa") }
        compose.onNodeWithContentDescription("Buscar").performClick()
        // The hint shows before anything is typed.
        compose.onNodeWithText("Escribe para buscar por nombre de canal.").assertExists()
        // The lowercase query matches "Balón TV", and "Gol Argentina" does not match.
        search("balón")
        waitFor { exists("Balón TV") }
        assertEquals(false, exists("Gol Argentina"))
        // The field is already editable after search(), so the text can be replaced directly.
        compose.onNode(field).performTextReplacement("zzz")
        compose.onNodeWithText("Sin resultados para \"zzz\".").assertExists()
    }

    @Test
    fun longOkTogglesAFavouriteThatFavoritosLists() {
        waitFor { exists("Europa") }
        compose.onNodeWithContentDescription("Favoritos").performClick()
        // An empty favourites screen explains how to add one.
        waitFor { exists("Aún no tienes canales favoritos — mantén pulsado OK sobre uno para añadirlo.") }
        compose.onNodeWithContentDescription("Buscar").performClick()
        search("tango")
        waitFor { exists("Tango TV") }
        longOk("Tango TV")
        // Waits until the favourite reaches the settings store, not just the screen.
        waitFor { runBlocking { repo.favoriteChannelIds.first() }.size == 1 }
        compose.onNodeWithContentDescription("Favoritos").performClick()
        waitFor { exists("Tango TV") }
        // A second long OK removes the favourite, so the empty message returns.
        longOk("Tango TV")
        waitFor { exists("Aún no tienes canales favoritos — mantén pulsado OK sobre uno para añadirlo.") }
    }

    @Test
    fun anEarlierLoadThatFinishesLastDoesNotReplaceTheNewListsChannels() {
        val latamHeld = CountDownLatch(1)
        // Only the Latam playlist request blocks on the latch. Europa goes through at once, so the
        // earlier load finishes last.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().url.encodedPath.endsWith("latam.m3u")) latamHeld.await()
            chain.proceed(chain.request())
        }.build()
        val lists = runBlocking { repo.savedLists.first() }
        // Built outside the UI with the stalling client, so only these two loads touch its state.
        val viewModel = ChannelListViewModel(PlaylistRepositoryImpl(repo, client), repo)
        viewModel.load(lists.filter { it.name == "Latam" })
        viewModel.load(lists.filter { it.name == "Europa" })
        // Europa's load has settled while Latam's is still held.
        waitFor { (viewModel.uiState.value as? ChannelListUiState.Loaded)?.isRefreshing == false }
        // Releases Latam, so the older load completes after the newer one.
        latamHeld.countDown()
        // Gives Latam's response about a second of real time and looper time to arrive and be
        // handled.
        repeat(20) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        // The state must still hold only Europa after the stale Latam result arrives.
        assertEquals(listOf("Europa"), (viewModel.uiState.value as ChannelListUiState.Loaded).lists.map { it.name })
    }

    /**
     * Matches the search field by its editable text.
     */
    private val field = SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)

    /** The field is read-only until OK is pressed on it. */
    private fun search(text: String) {
        // The field is focused first and made editable with OK, then its text is replaced.
        compose.onNode(field).performSemanticsAction(SemanticsActions.RequestFocus)
        compose.onNode(field).performKeyInput { pressKey(Key.DirectionCenter) }
        compose.onNode(field).performTextReplacement(text)
    }

    private fun longOk(name: String) {
        val card = row(name)
        card.performSemanticsAction(SemanticsActions.RequestFocus)
        // Key down and key up are sent separately so that time can pass in between.
        card.performKeyInput { keyDown(Key.DirectionCenter) }
        // Both the wall clock and the main looper clock move 600 ms between down and up, whichever
        // one the long-press detection reads.
        Thread.sleep(600)
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        card.performKeyInput { keyUp(Key.DirectionCenter) }
    }

    /**
     * Adding hasClickAction picks the clickable card rather than a text node inside it.
     */
    private fun row(text: String) = compose.onNode(hasText(text) and hasClickAction())

    /**
     * Sent to the root, so the key goes to whatever holds the focus.
     */
    private fun press(key: Key) = compose.onRoot().performKeyInput { pressKey(key) }

    /**
     * True if any node with this text currently has focus.
     */
    private fun focused(text: String) =
        compose.onAllNodes(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Focused, true)).fetchSemanticsNodes().isNotEmpty()

    private fun exists(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Gives up after 20 s. Each check first runs 500 ms of main-looper time, so posted work and
     * delays progress between checks.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        condition()
    }
}
