/*
 * Tests SettingsRepository on the app's real preferences DataStore, cleared before each test so
 * lists, flags and caches start empty. The cases cover the list limit on the free and Pro plans,
 * deletion reaching the selection and per-list caches, the cap on EPG sources, and how partly or
 * wholly broken stored JSON reads back. The Pro flag and the damaged values are written straight
 * into the DataStore under their raw keys, not through the repository.
 */
package com.lorbevan.tv.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.model.XtreamAccountInfo
import com.lorbevan.tv.data.settings.SettingsRepository
import com.lorbevan.tv.data.settings.dataStore
import android.content.Context
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repo = SettingsRepository(context)

    @Before
    fun reset() {
        // Clears every key, including is_pro, so each test starts on the free plan.
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    /**
     * Each n gives a different host, and with no name given the list is named after that host.
     */
    private fun m3u(n: Int) = PlaylistSource.M3u("http://host$n.example/list.m3u")

    @Test
    fun listLimitIsOneFreeAndFivePro() = runBlocking {
        // On the free plan the first list fits and the second is refused by returning false, not
        // by throwing.
        assertTrue(repo.addList(m3u(0)))
        assertFalse(repo.addList(m3u(1)))
        assertEquals(listOf("host0.example"), repo.savedLists.first().map { it.name })
        // A newly added list becomes selected.
        assertEquals(repo.savedLists.first().map { it.id }.toSet(), repo.selectedListIds.first())

        // Pro only through test code.
        context.dataStore.edit { it[booleanPreferencesKey("is_pro")] = true }
        // With Pro on, four more lists fit, making five, and the sixth is refused.
        repeat(4) { assertTrue(repo.addList(m3u(it + 1), "L$it")) }
        assertFalse(repo.addList(m3u(9)))
        assertEquals(5, repo.savedLists.first().size)
    }

    @Test
    fun deleteDropsListSelectionAndCaches() = runBlocking {
        repo.addList(PlaylistSource.Xtream("http://panel.example:8080", "u", "p"))
        val id = repo.savedLists.first().single().id
        repo.setCachedChannels(id, listOf(Channel("c", "C", "http://s", null, "G")))
        repo.setCachedXtreamInfo(id, XtreamAccountInfo(1L, null, 1, 2))
        // The name is the host alone; the port is dropped.
        assertEquals("panel.example", repo.savedLists.first().single().name)
        assertEquals(XtreamAccountInfo(1L, null, 1, 2), repo.cachedXtreamInfoFor(id))

        // Deleting one id must also clear its selection, cached channels and cached account info.
        repo.delete(id)
        assertEquals(emptyList<Any>(), repo.savedLists.first())
        assertEquals(emptySet<String>(), repo.selectedListIds.first())
        assertEquals(emptyList<Channel>(), repo.cachedChannelsFor(id))
        assertNull(repo.cachedXtreamInfoFor(id))
    }

    @Test
    fun epgSourcesRefuseBlankAndThird() = runBlocking {
        // Whitespace-only input is refused. Two sources are accepted and a third is refused.
        assertFalse(repo.addEpgSource(" "))
        assertTrue(repo.addEpgSource("http://a/epg.xml"))
        assertTrue(repo.addEpgSource("http://b/epg.xml", "B"))
        assertFalse(repo.addEpgSource("http://c/epg.xml"))
        val sources = repo.epgSources.first()
        // A source saved without a name is named by its URL.
        assertEquals(listOf("http://a/epg.xml", "B"), sources.map { it.name })

        repo.deleteEpgSource(sources[0].id)
        assertEquals(listOf("B"), repo.epgSources.first().map { it.name })
    }

    @Test
    fun damagedJsonReadsAsEmpty() = runBlocking {
        context.dataStore.edit {
            // One entry is valid; the other has no url and an unknown type. The EPG list is cut
            // off, the import meta lacks fields, and the channel cache is not JSON.
            it[stringPreferencesKey("saved_lists")] = """[{"id":"1","name":"x","type":"m3u","url":"u"},{"id":"2","type":"otro"}]"""
            it[stringPreferencesKey("epg_sources")] = "[{roto"
            it[stringPreferencesKey("epg_import_meta")] = """{"batchId":1}"""
            it[stringPreferencesKey("cached_channels_1")] = "no es json"
        }
        // The bad entry is dropped and the valid one is kept.
        assertEquals(listOf("x"), repo.savedLists.first().map { it.name })
        assertEquals(emptyList<Any>(), repo.epgSources.first())
        assertNull(repo.epgImportMeta())
        assertEquals(emptyList<Channel>(), repo.cachedChannelsFor("1"))

        // When the whole array cannot be parsed, the result is an empty list.
        context.dataStore.edit { it[stringPreferencesKey("saved_lists")] = "[{roto" }
        assertEquals(emptyList<Any>(), repo.savedLists.first())
    }
}
