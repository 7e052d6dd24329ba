/*
 * Tests the pure data-layer parsers and helpers: the M3U playlist parser, the XMLTV programme
 * parser, the grouping of channel groups into country nodes, and the now/next lookup over a
 * programme list. Each test builds its input inline, calls one function and checks what comes
 * back, so no network, storage or state is shared between tests. The XMLTV test runs under
 * runBlocking and collects programmes through the callback it passes to XmlTvParser.parse.
 */
package com.lorbevan.tv.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorbevan.tv.data.epg.EpgProgramme
import com.lorbevan.tv.data.epg.XmlTvParser
import com.lorbevan.tv.data.epg.findNowNext
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.model.buildCountryNodes
import com.lorbevan.tv.data.playlist.M3uParser
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ParsersTest {

    @Test
    fun m3uReadsAttributesFallsBackAndSkipsUnknownTags() {
        // Line endings are turned into CRLF. The #EXTVLCOPT, #KODIPROP and #EXT-X-RARO lines sit
        // between an #EXTINF and its URL and must be skipped. The final URL has no #EXTINF before
        // it, and the expected result drops it.
        val channels = M3uParser.parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="c1" tvg-name="Canal Uno" tvg-logo="http://l/1.png" group-title="Noticias",Uno
            #EXTVLCOPT:http-user-agent=x
            #KODIPROP:foo=bar
            http://s/1
            #EXTINF:-1,Solo Nombre
            http://s/2
            #EXTINF:-1 tvg-name="" group-title="",
            #EXT-X-RARO:1
            http://s/3
            http://s/huerfana
            """.trimIndent().replace("\n", "\r\n"),
        )
        // The first name comes from tvg-name ("Canal Uno") rather than the title after the comma
        // ("Uno"). The second has no tvg-name, so it falls back to the title. The third has an
        // empty tvg-name and an empty title, so it falls back to its stream URL.
        assertEquals(listOf("Canal Uno", "Solo Nombre", "http://s/3"), channels.map { it.name })
        val first = channels[0]
        assertEquals(listOf("http://s/1", "http://l/1.png", "Noticias", "c1"), listOf(first.streamUrl, first.logoUrl, first.groupTitle, first.epgChannelId))
        // Attributes that are empty (tvg-name="", group-title="") or missing (tvg-logo, tvg-id)
        // come back as null, not as empty strings.
        assertEquals(listOf(null, null, null), channels[2].let { listOf(it.logoUrl, it.groupTitle, it.epgChannelId) })
        // All three ids are distinct, even though two channels carry no tvg-id.
        assertEquals(3, channels.map { it.id }.toSet().size)
    }

    @Test
    fun xmlTvReadsThreeTimeFormatsInsideWindowForWantedChannels() = runBlocking {
        // The feed covers an offset with a space, an offset without one, no offset, a programme
        // with no title, one outside the window, one on an unwanted channel, and one later inside
        // the window.
        val xml = """
            <?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <channel id="a"><display-name>A</display-name></channel>
              <programme channel="a" start="20240101120000 +0100" stop="20240101130000 +0100"><title>Uno</title><desc>D</desc></programme>
              <programme channel="a" start="20240101130000+0100" stop="20240101140000+0100"><title>Dos</title><icon src="x"/></programme>
              <programme channel="a" start="20240101140000" stop="20240101150000"><title>Tres</title></programme>
              <programme channel="a" start="20240101150000 +0000" stop="20240101160000 +0000"><desc>sin título</desc></programme>
              <programme channel="a" start="20240105120000 +0000" stop="20240105130000 +0000"><title>Fuera</title></programme>
              <programme channel="b" start="20240101120000 +0000" stop="20240101130000 +0000"><title>Otro</title></programme>
              <programme channel="a" start="20240101180000 +0000" stop="20240101190000 +0000"><title>Cuatro</title></programme>
            </tv>
        """.trimIndent()
        val out = mutableListOf<EpgProgramme>()
        val windowStart = 1_703_980_800_000L // 2023-12-31T00:00Z
        val windowEnd = 1_704_175_200_000L // 2024-01-02T06:00Z
        // Only channel "a" is wanted, so "Otro" on "b" is dropped, and "Fuera" starts after
        // windowEnd.
        XmlTvParser.parse(xml.byteInputStream(), setOf("a"), windowStart, windowEnd) { out += it }

        // The programme with only a <desc> and no <title> is expected to be skipped.
        assertEquals(listOf("Uno", "Dos", "Tres", "Cuatro"), out.map { it.title })
        // 12:00 at +0100 minus one hour gives 11:00 UTC.
        assertEquals(1_704_106_800_000L, out[0].startMillis) // 11:00Z
        // "13:00+0100" without a space parses like the spaced form: 13:00 minus one hour is 12:00
        // UTC.
        assertEquals(1_704_110_400_000L, out[1].startMillis) // 12:00Z
        // A start with no offset is read in the JVM's default zone. The expected value is computed
        // the same way, so the test holds in any zone.
        val local = LocalDateTime.of(2024, 1, 1, 14, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(local, out[2].startMillis)
        assertEquals("D", out[0].description)
        // An <icon> element gives no description, so a programme without <desc> has null.
        assertNull(out[1].description)
    }

    @Test
    fun countryNodeOnlyForPrefixSharedByTwoGroups() {
        // Only the group (the fifth argument) matters here. A null group stands for an
        // uncategorised channel.
        fun ch(group: String?) = Channel(group ?: "n", "x", "u", null, group)
        // The two "USA - " groups share the prefix, so they merge under one "USA" node. "UK -
        // News" is the only group with its prefix, so it keeps its full title. The null group
        // lands under "Sin categoría".
        val nodes = buildCountryNodes(listOf(ch("USA - Deportes"), ch("UK - News"), ch("USA - Cine"), ch(null)))

        assertEquals(listOf("USA", "UK - News", "Sin categoría"), nodes.map { it.name })
        // Group keys are the remainders after "USA - ".
        assertEquals(setOf("Deportes", "Cine"), nodes[0].groups.keys)
        assertEquals(setOf("UK - News"), nodes[1].groups.keys)
    }

    @Test
    fun nowNextPicksAiringAndFollowingProgramme() {
        // Each test programme's title is built from its start. The assertions compare fresh p(...)
        // instances, so they rely on EpgProgramme's value equality.
        fun p(start: Long, stop: Long) = EpgProgramme("a", "t$start", null, start, stop)
        // The list is out of order, so the lookup must not depend on the input being sorted.
        val list = listOf(p(20, 30), p(0, 10), p(10, 20), p(40, 50))

        // At 5, the programme from 0 to 10 is airing and the one from 10 to 20 follows.
        assertEquals(listOf(p(0, 10), p(10, 20)), findNowNext(list, 5).let { listOf(it.current, it.next) })
        // 33 falls in the gap between 30 and 40, so nothing is airing and the programme at 40 is
        // next.
        assertEquals(listOf(null, p(40, 50)), findNowNext(list, 33).let { listOf(it.current, it.next) })
        // At 45 the last programme is airing and nothing follows it.
        assertEquals(listOf(p(40, 50), null), findNowNext(list, 45).let { listOf(it.current, it.next) })
    }
}
