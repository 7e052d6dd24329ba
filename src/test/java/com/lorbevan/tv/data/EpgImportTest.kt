/*
 * Tests EPG import against a MockWebServer that serves the same small XMLTV document, both plain
 * and gzipped, and a 500 for any other path. The first test imports through EpgRepository and
 * checks programme counts, that a new batch replaces the old one, and that a failed import keeps
 * the last good batch. The second drives EpgViewModel and checks that a fresh stored import is
 * reused without a request, while one made stale through saved import meta is downloaded again.
 * The DataStore is cleared before each test so no import meta carries over.
 */
package com.lorbevan.tv.data

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorbevan.tv.data.epg.EpgRepository
import com.lorbevan.tv.data.epg.db.EpgDatabase
import com.lorbevan.tv.data.settings.EpgImportMeta
import com.lorbevan.tv.data.settings.EpgSource
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.data.settings.dataStore
import com.lorbevan.tv.ui.epg.EpgUiState
import com.lorbevan.tv.ui.epg.EpgViewModel
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class EpgImportTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repo = EpgRepository(EpgDatabase.getInstance(context).epgDao())
    private val settings = SettingsRepository(context)
    private val server = MockWebServer()

    /** Two programmes for c1 (now airing, next) and one for c2, times relative to now. */
    private val xml: String = run {
        // The pattern gives a timestamp with a zone offset, like XMLTV start and stop attributes,
        // using Locale.US digits.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        // For example, t(1) is the time one hour after the document is built.
        fun t(hours: Int) = fmt.format(Date(System.currentTimeMillis() + hours * 3_600_000L))
        // Each programme lasts one hour: p("c1", 1, "Luego") runs from now + 1 h to now + 2 h.
        fun p(ch: String, from: Int, title: String) =
            """<programme channel="$ch" start="${t(from)}" stop="${t(from + 1)}"><title>$title</title></programme>"""
        "<tv>${p("c2", 0, "Otro")}${p("c1", 0, "Ahora")}${p("c1", 1, "Luego")}</tv>"
    }

    /**
     * The path serves as both id and name of the source, and the URL points at the mock server.
     */
    private fun source(path: String) = EpgSource(path, path, server.url(path).toString())

    @Before
    fun start() {
        // Clears the stored import meta, so the view model test starts with nothing to reuse.
        runBlocking { context.dataStore.edit { it.clear() } }
        // Gzips the same XML, so both endpoints describe identical programmes.
        val gzip = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(xml.toByteArray()) } }.toByteArray()
        server.dispatcher = object : Dispatcher() {
            // Routing by path alone means any unknown path, such as /roto.xml, gets a 500.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/epg.xml" -> MockResponse(body = xml)
                "/epg.xml.gz" -> MockResponse.Builder().body(Buffer().write(gzip)).build()
                else -> MockResponse(code = 500)
            }
        }
        server.start()
    }

    @After
    fun stop() = server.close()

    @Test
    fun importsPlainAndGzipAndFailureKeepsOldBatch() = runBlocking {
        val wanted = setOf("c1", "c2")
        // With both channels wanted, all three programmes are imported.
        val plain = repo.importAll(listOf(source("/epg.xml")), wanted) {}
        assertTrue(plain.success)
        assertEquals(3, plain.importedCount)
        assertEquals(wanted, repo.channelIdsWithData(plain.batchId, plain.windowStartMillis, plain.windowEndMillis))

        // Only c1 is wanted, so just its two programmes ("Ahora" and "Luego") count.
        val gz = repo.importAll(listOf(source("/epg.xml.gz")), setOf("c1")) {}
        assertEquals(2, gz.importedCount)
        assertEquals(
            listOf("Ahora", "Luego"),
            repo.programmesForChannel(gz.batchId, "c1", gz.windowStartMillis, gz.windowEndMillis).map { it.title },
        )
        // The older batch is gone once a new one is in.
        assertEquals(emptySet<String>(), repo.channelIdsWithData(plain.batchId, plain.windowStartMillis, plain.windowEndMillis))

        // The source answers 500, so the import reports failure.
        val failed = repo.importAll(listOf(source("/roto.xml")), setOf("c1")) {}
        assertFalse(failed.success)
        // The gz batch is still queryable after the failed import.
        assertEquals(setOf("c1"), repo.channelIdsWithData(gz.batchId, gz.windowStartMillis, gz.windowEndMillis))
    }

    private fun awaitReady(vm: EpgViewModel): EpgUiState {
        // Polls up to 1000 times, idling the main looper and sleeping 10 ms each round (at least
        // about 10 s in total). If neither state appears, it returns whatever state is current.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            val state = vm.uiState.value
            if (state is EpgUiState.Ready || state is EpgUiState.Error) return state
            Thread.sleep(10)
        }
        return vm.uiState.value
    }

    @Test
    fun viewModelReusesFreshImportAndReimportsStaleOne() {
        val sources = listOf(source("/epg.xml"))
        // The first view model imports, which is the single request so far.
        val first = awaitReady(EpgViewModel(repo, settings).apply { ensureLoaded(sources, setOf("c1")) })
        assertEquals(setOf("c1"), (first as EpgUiState.Ready).channelIdsWithData)
        assertEquals(1, server.requestCount)

        val reused = EpgViewModel(repo, settings)
        // A new view model with the same sources reaches an equal Ready state with no new request,
        // so it reused the stored batch.
        assertEquals(first, awaitReady(reused.apply { ensureLoaded(sources, setOf("c1")) }))
        assertEquals(1, server.requestCount)
        // Programmes are read back from the reused batch, in start order.
        assertEquals(listOf("Ahora", "Luego"), runBlocking { reused.programmesForChannel("c1") }.map { it.title })

        // A batch more than a day old is downloaded again.
        val meta = runBlocking { settings.epgImportMeta()!! }
        // The test treats batchId as a time in milliseconds and moves it back two days (2 ×
        // 86,400,000 ms).
        runBlocking { settings.saveEpgImportMeta(meta.copy(batchId = meta.batchId - 2 * 86_400_000L)) }
        assertTrue(awaitReady(EpgViewModel(repo, settings).apply { ensureLoaded(sources, setOf("c1")) }) is EpgUiState.Ready)
        // The stale batch caused exactly one more request.
        assertEquals(2, server.requestCount)
    }
}
