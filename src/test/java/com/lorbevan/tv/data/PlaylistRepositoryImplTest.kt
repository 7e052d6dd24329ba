/*
 * Tests PlaylistRepositoryImpl against a MockWebServer that acts as both a plain M3U host and an
 * Xtream panel. The dispatcher serves /list.m3u a fixed playlist. It serves /player_api.php, only
 * when the password parameter is exactly "p w", categories, the mutable streams JSON or account
 * info, depending on the action. Anything else gets a 404. Settings come from a real
 * SettingsRepository, and the user agent is reset before each test, so a value saved by one test
 * does not reach the next.
 */
package com.lorbevan.tv.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.model.XtreamAccountInfo
import com.lorbevan.tv.data.playlist.PlaylistFetchException
import com.lorbevan.tv.data.playlist.PlaylistRepositoryImpl
import com.lorbevan.tv.data.settings.SettingsRepository
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlaylistRepositoryImplTest {
    /**
     * This is the same store the repository reads its user agent from, so saving here changes the
     * header it sends.
     */
    private val settings = SettingsRepository(ApplicationProvider.getApplicationContext<Context>())
    private val repo = PlaylistRepositoryImpl(settings)
    private val server = MockWebServer()
    /**
     * Served for get_live_streams. It stays "[]" unless a test replaces it, and the error test
     * relies on that empty answer.
     */
    private var streams = "[]"
    /**
     * Recorded only for playlist requests, so panel calls do not overwrite it.
     */
    private var lastUserAgent: String? = null

    @Before
    fun start() {
        // saveUserAgent is a suspend function, and @Before is not, hence runBlocking.
        runBlocking { settings.saveUserAgent("") }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.url
                if (url.encodedPath == "/list.m3u") lastUserAgent = request.headers["User-Agent"]
                val body = when {
                    url.encodedPath == "/list.m3u" -> M3U
                    // queryParameter decodes the value, so this matches only if the repository
                    // sent the space in "p w" correctly encoded. Other paths and a wrong password
                    // fall through to 404.
                    url.encodedPath != "/player_api.php" || url.queryParameter("password") != "p w" -> return MockResponse(code = 404)
                    url.queryParameter("action") == "get_live_categories" -> CATEGORIES
                    url.queryParameter("action") == "get_live_streams" -> streams
                    else -> """{"user_info":{"exp_date":"1767225600","created_at":1700000000,"active_cons":"1","max_connections":2}}"""
                }
                return MockResponse(body = body)
            }
        }
        // The server must be started before the xtream getter or a test calls server.url.
        server.start()
    }

    @After
    fun stop() = server.close()

    /**
     * A getter, so it is built from the running server's URL on each use. The password's space
     * exercises URL encoding.
     */
    private val xtream get() = PlaylistSource.Xtream(server.url("/").toString(), "u", "p w")

    @Test
    fun m3uIsSortedByGroupThenNameWithUserAgent() = runBlocking {
        settings.saveUserAgent("LorbeTest/1")
        val channels = repo.fetch(PlaylistSource.M3u(server.url("/list.m3u").toString()))
        // The groups "noticias", "Noticias" and "NOTICIAS" sort as one group. Within it, names
        // order alfa, Beta, Zeta regardless of case, and the ungrouped channel comes last.
        assertEquals(listOf("alfa", "Beta", "Zeta", "sin grupo"), channels.map { it.name })
        assertEquals("LorbeTest/1", lastUserAgent)
    }

    @Test
    fun xtreamNamesCategoriesAndSkipsDividers() = runBlocking {
        // ESPN maps to category 1. The "=====" divider is skipped. HBO's category_id "0" is
        // overridden by category_ids [2], and its empty stream_icon becomes null. stream_id 0 is
        // dropped, and the unknown category 99 becomes "Sin categoría".
        streams = """[
            {"stream_id":10,"name":"ESPN","category_id":"1","stream_icon":"http://l/e.png","epg_channel_id":"espn"},
            {"stream_id":11,"name":"===== CINE =====","category_id":"2"},
            {"stream_id":12,"name":"HBO","category_id":"0","category_ids":[2],"stream_icon":""},
            {"stream_id":0,"name":"Roto"},
            {"stream_id":13,"name":"Otro","category_id":"99"}]"""
        val channels = repo.fetch(xtream)
        assertEquals(listOf("ESPN", "HBO", "Otro"), channels.map { it.name })
        assertEquals(listOf("Deportes", "Cine", "Sin categoría"), channels.map { it.groupTitle })
        assertEquals(listOf("http://l/e.png", null, null), channels.map { it.logoUrl })
        assertEquals(listOf("espn", null, null), channels.map { it.epgChannelId })
        // The live URL is built as base/live/user/password/streamId, with the password's space
        // written as "+".
        assertEquals(server.url("/live/u/p+w/10").toString(), channels[0].streamUrl)
    }

    @Test
    fun httpErrorsBecomeSpanishMessages() = runBlocking {
        // fail() throws an AssertionError, which this catch does not take, so a fetch that does
        // not throw fails the test. The "" only satisfies the return type.
        suspend fun message(source: PlaylistSource) =
            try { repo.fetch(source); fail(); "" } catch (e: PlaylistFetchException) { e.message }
        assertEquals("El servidor respondió 404 al pedir la lista.", message(PlaylistSource.M3u(server.url("/nada.m3u").toString())))
        // The credentials are right but streams is "[]", so the failure is the empty-panel
        // message.
        assertEquals("El panel no devolvió canales — revisa usuario/contraseña.", message(xtream))
        // A wrong password makes the panel answer 404. That message comes back wrapped in the
        // Xtream connection prefix.
        assertEquals(
            "No se pudo conectar con el panel Xtream: El servidor respondió 404 al pedir la lista.",
            message(xtream.copy(password = "mal")),
        )
    }

    @Test
    fun accountInfoReadsNumbersAndStrings() = runBlocking {
        // exp_date and active_cons arrive as JSON strings, while created_at and max_connections
        // arrive as numbers. All four come out as numbers.
        assertEquals(XtreamAccountInfo(1767225600L, 1700000000L, 1, 2), repo.fetchAccountInfo(xtream))
        // A failed panel call yields null instead of throwing.
        assertNull(repo.fetchAccountInfo(xtream.copy(password = "mal")))
    }

    private companion object {
        const val CATEGORIES = """[{"category_id":"1","category_name":"Deportes"},{"category_id":"2","category_name":"Cine"}]"""
        /**
         * The groups differ only in letter case, and one entry has no group, which is what the
         * sorting test needs.
         */
        val M3U = """
            #EXTM3U
            #EXTINF:-1 group-title="noticias",Zeta
            http://s/z
            #EXTINF:-1,sin grupo
            http://s/n
            #EXTINF:-1 group-title="Noticias",Beta
            http://s/b
            #EXTINF:-1 group-title="NOTICIAS",alfa
            http://s/a
        """.trimIndent()
    }
}
