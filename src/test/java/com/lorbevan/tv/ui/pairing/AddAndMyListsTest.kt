/*
 * UI tests for adding lists, by pairing with a phone through the stub pairing server or by typing
 * a URL, and for the My Lists screen, run through MainActivity against stub servers. A rule
 * ordered before the Compose rule points the app at the stubs, deletes every saved list and EPG
 * source and sets the free plan, so each test starts empty. Tests act through clicks, key presses
 * and real HTTP posts, and check both the screen and the settings repository. The last test drives
 * a PairingViewModel directly with a stalling client, so that restarting pairing is not ended by
 * the first attempt's poll.
 */
package com.lorbevan.tv.ui.pairing

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorbevan.tv.LorbeVanApplication
import com.lorbevan.tv.MainActivity
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.pairing.DeviceIdentity
import com.lorbevan.tv.data.pairing.RealPairingRepository
import com.lorbevan.tv.data.settings.dataStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServers

/** Añadir (emparejar con el móvil, entrada manual) y Mis listas, tal como LorbeVanApp los une. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp")
class AddAndMyListsTest {
    /**
     * Started when the instance is built, so the rule below can set the property before the
     * activity reads it.
     */
    private val base = StubServers.start()
    private val app get() = ApplicationProvider.getApplicationContext<LorbeVanApplication>()
    private val repo get() = app.settingsRepository

    /** Runs before the activity starts: no lists, no EPG sources, free plan. */
    @get:Rule(order = 0)
    val reset = object : ExternalResource() {
        // setPro returns Unit, so this block already matches before()'s return type.
        override fun before() = runBlocking {
            System.setProperty("lorbevan.serverBase", base)
            repo.savedLists.first().forEach { repo.delete(it.id) }
            repo.epgSources.first().forEach { repo.deleteEpgSource(it.id) }
            setPro(false)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun listSentFromThePhoneIsSavedAndTheAppGoesToCanales() {
        // The same code the pairing screen shows and the stub server matches posts against.
        val code = DeviceIdentity.pairingCode(app)
        // The code on screen means the pairing flow is running before the phone's post is sent.
        waitFor { compose.onAllNodesWithText(code).fetchSemanticsNodes().isNotEmpty() }
        // Posts the code, mode and list URL as the phone would; the app picks it up through its
        // poll.
        val form = FormBody.Builder().add("code", code).add("mode", "m3u").add("url", "$base/lists/latam.m3u").build()
        // Only the side effect matters, so the response is closed at once.
        OkHttpClient().newCall(Request.Builder().url("$base/pair.php").post(form).build()).execute().close()
        // A country from the Latam list shows that the list was saved and the app moved to
        // Canales.
        waitFor { compose.onAllNodesWithText("México", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The posted URL is the one list now selected.
        assertEquals(listOf(PlaylistSource.M3u("$base/lists/latam.m3u")), runBlocking { repo.selectedLists.first() }.map { it.source })
    }

    @Test
    fun manualEntryRefusesABlankUrlSavesAGoodOneThenStopsAtThePlanLimit() {
        waitFor { compose.onAllNodesWithText("Guardar y cargar canales").fetchSemanticsNodes().isNotEmpty() }
        // Saving with the field still empty shows the validation message.
        compose.onNodeWithText("Guardar y cargar canales").performClick()
        compose.onNodeWithText("Introduce una URL válida.").assertExists()
        saveM3u("$base/lists/latam.m3u")
        waitFor { compose.onAllNodesWithText("México", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Back to Añadir, now with one list already saved.
        compose.onNodeWithContentDescription("Añadir").performClick()
        saveM3u("$base/lists/europa.m3u")
        // The free plan holds one list, so the second save shows the message
        // listLimitReachedMessage returns for false.
        waitFor { compose.onAllNodesWithText(listLimitReachedMessage(false)).fetchSemanticsNodes().isNotEmpty() }
        // The refused list was not stored.
        assertEquals(listOf("$base/lists/latam.m3u"), runBlocking { repo.savedLists.first() }.map { (it.source as PlaylistSource.M3u).url })
    }

    @Test
    fun myListsRenamesSelectsAndDeletes() {
        val ids = runBlocking {
            // Pro is on here, so both lists fit.
            setPro(true)
            repo.addList(PlaylistSource.M3u("$base/lists/latam.m3u"), "Latam")
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS) // ids are the clock's milliseconds
            repo.addList(PlaylistSource.M3u("$base/lists/europa.m3u"), "Europa")
            repo.savedLists.first().map { it.id }
        }
        compose.onNodeWithContentDescription("Mis listas").performClick()
        waitFor { compose.onAllNodesWithText("Latam").fetchSemanticsNodes().isNotEmpty() }
        // Renames the first list, as its new name appearing confirms.
        compose.onAllNodesWithText("Renombrar")[0].performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Noticias")
        compose.onNodeWithText("Guardar").performClick()
        waitFor { compose.onAllNodesWithText("Noticias").fetchSemanticsNodes().isNotEmpty() }
        // Both lists start selected: unselecting one clears the selection, selecting keeps only it.
        compose.onAllNodesWithText("Seleccionado")[0].performClick()
        waitFor { runBlocking { repo.selectedListIds.first() }.isEmpty() }
        // With nothing selected, both rows show "Seleccionar", and index 1 selects the second
        // list.
        compose.onAllNodesWithText("Seleccionar")[1].performClick()
        waitFor { runBlocking { repo.selectedListIds.first() } == setOf(ids[1]) }
        // Deleting the first row leaves only the second id.
        compose.onAllNodesWithText("Eliminar")[0].performClick()
        waitFor { runBlocking { repo.savedLists.first() }.map { it.id } == listOf(ids[1]) }
    }

    @Test
    fun aPairingStartedAgainIsNotEndedByTheCancelledAttemptsPoll() {
        val pollsHeld = CountDownLatch(1)
        val polls = AtomicInteger()
        // Every request is counted, then blocked until the latch opens, so each attempt's poll
        // stays in flight.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            polls.incrementAndGet()
            pollsHeld.await()
            chain.proceed(chain.request())
        }.build()
        val viewModel = PairingViewModel(RealPairingRepository(app, client))
        // The first attempt's poll blocks in the interceptor.
        viewModel.startPairing()
        waitFor { polls.get() == 1 }
        // Starting again must start a second poll, as the count of 2 shows.
        viewModel.startPairing()
        waitFor { polls.get() == 2 }
        // Releases both polls, so the cancelled attempt's response arrives too.
        pollsHeld.countDown()
        repeat(20) { Thread.sleep(50); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        // The screen still shows the code, so the first attempt's answer did not change the state.
        assertEquals(PairingUiState.ShowingCode(DeviceIdentity.pairingCode(app)), viewModel.uiState.value)
    }

    /** The field turns editable on OK/Enter, as with the remote. */
    @OptIn(ExperimentalTestApi::class)
    private fun saveM3u(url: String) {
        // The first editable field is clicked and then sent Enter, which makes it editable.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))[0]
            .apply { performClick() }.performKeyInput { pressKey(Key.Enter) }
        // Once editable, it is the node that accepts set-text.
        compose.onNode(hasSetTextAction()).performTextReplacement(url)
        compose.onNodeWithText("Guardar y cargar canales").performClick()
    }

    private suspend fun setPro(on: Boolean) {
        // Writes the raw is_pro flag, bypassing the repository.
        app.dataStore.edit { it[booleanPreferencesKey("is_pro")] = on }
    }

    /** The pairing poll and the stores run on the main looper's clock: move it on while waiting. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Runs 500 ms of main-looper time before each check, so the pairing poll and store writes
        // progress.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        condition()
    }
}
