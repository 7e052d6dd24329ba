/*
 * Streams an XMLTV document through a pull parser and hands each wanted programme to a suspend
 * callback, so callers can store results as they arrive. parse walks the events and, at each
 * programme start tag, checks channel, timestamps and window before parseProgramme reads the
 * children. Each helper leaves the parser on the end tag of the element it started on, so parse
 * can resume with one next().
 */
package com.lorbevan.tv.data.epg

import android.util.Xml
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

object XmlTvParser {

    /**
     * Zone-aware patterns come first because SimpleDateFormat.parse(String) may ignore trailing
     * text, so the zone-less pattern would read "20240101120000 +0100", drop the offset and use
     * the default time zone.
     */
    private val FORMATS = listOf(
        "yyyyMMddHHmmss Z",
        "yyyyMMddHHmmssZ",
        "yyyyMMddHHmmss",
    )

    suspend fun parse(
        input: InputStream,
        wantedChannelIds: Set<String>,
        windowStartMillis: Long,
        windowEndMillis: Long,
        onProgramme: suspend (EpgProgramme) -> Unit,
    ) {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // Only programme elements are acted on; all other events, including channel entries,
            // are simply stepped over.
            if (event == XmlPullParser.START_TAG && parser.name == "programme") {
                val channelId = parser.getAttributeValue(null, "channel")
                val startRaw = parser.getAttributeValue(null, "start")
                val stopRaw = parser.getAttributeValue(null, "stop")

                val channelWanted = channelId != null && channelId in wantedChannelIds
                val timesPresent = startRaw != null && stopRaw != null
                if (!channelWanted || !timesPresent) {
                    // Skipping leaves the parser on this programme's end tag, so the next() below
                    // moves past it.
                    skipElement(parser)
                    event = parser.next()
                    continue
                }

                // An unparseable timestamp becomes null here, so one bad programme is skipped
                // instead of ending the whole parse.
                val start = try { parseTimestamp(startRaw!!) } catch (_: Throwable) { null }
                val stop = try { parseTimestamp(stopRaw!!) } catch (_: Throwable) { null }
                if (start == null || stop == null) {
                    skipElement(parser)
                    event = parser.next()
                    continue
                }

                // Window overlap check: programme must intersect [windowStart, windowEnd).
                val overlaps = start < windowEndMillis && stop > windowStartMillis
                // Example with window [1000, 2000): 900–1000 is dropped because its stop is not
                // after 1000, while 1999–2500 is kept.
                if (!overlaps) {
                    skipElement(parser)
                    event = parser.next()
                    continue
                }

                // Any exception while reading the children, such as a missing title or truncated
                // document, drops this programme without emitting it.
                val programme = try {
                    parseProgramme(parser, channelId!!, start, stop)
                } catch (_: Throwable) {
                    null
                }
                if (programme != null) {
                    onProgramme(programme)
                }
                // parseProgramme already consumed through the closing </programme>
            }
            event = parser.next()
        }
    }

    private fun parseProgramme(
        parser: XmlPullParser,
        channelId: String,
        start: Long,
        stop: Long,
    ): EpgProgramme {
        var title: String? = null
        var description: String? = null

        // A repeated title or desc overwrites the earlier one; every other child is skipped whole.
        var event = parser.next()
        while (!(event == XmlPullParser.END_TAG && parser.name == "programme")) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "title" -> title = readElementText(parser)
                    "desc" -> description = readElementText(parser)
                    else -> skipElement(parser)
                }
                XmlPullParser.END_DOCUMENT -> throw java.text.ParseException("unexpected end of document", 0)
            }
            event = parser.next()
        }

        // A programme is rejected when its title is missing or only whitespace, while a blank
        // description just becomes null.
        if (title == null || title.isBlank()) {
            throw java.text.ParseException("no title", 0)
        }
        return EpgProgramme(
            channelId = channelId,
            title = title,
            description = description?.takeIf { it.isNotBlank() },
            startMillis = start,
            stopMillis = stop,
        )
    }

    /** Reads the text content of the current START_TAG element and consumes through its END_TAG. */
    private fun readElementText(parser: XmlPullParser): String {
        val sb = StringBuilder()
        var event = parser.next()
        // Only TEXT is kept: <title>A<b>x</b>B</title> gives "AB", since skipElement consumes the
        // nested element and this loop then stops on </title>.
        while (!(event == XmlPullParser.END_TAG)) {
            when (event) {
                XmlPullParser.TEXT -> sb.append(parser.text)
                XmlPullParser.START_TAG -> skipElement(parser) // nested tags inside a text element: ignore
                XmlPullParser.END_DOCUMENT -> return sb.toString()
            }
            event = parser.next()
        }
        return sb.toString()
    }

    /** Skips the current element, consuming through its matching END_TAG (handles nesting). */
    private fun skipElement(parser: XmlPullParser) {
        // Expects the parser on a START_TAG; for <a><b/></a> depth goes 2, 1, 0 and the loop stops
        // on </a>.
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    private fun parseTimestamp(raw: String): Long {
        for (fmt in FORMATS) {
            try {
                val parsed = SimpleDateFormat(fmt, Locale.US).parse(raw)
                if (parsed != null) return parsed.time
            } catch (_: java.text.ParseException) {
                // try next format
            }
        }
        throw java.text.ParseException("unparseable timestamp: $raw", 0)
    }
}
