/*
 * Turns M3U playlist text into Channel objects line by line. Each #EXTINF line stores name, logo,
 * group and EPG id as pending metadata, and the next line not starting with # consumes it as the
 * stream URL. Other #-lines are skipped, and URL lines without a preceding #EXTINF are dropped.
 * Ids come from a truncated SHA-256 of the URL.
 */
package com.lorbevan.tv.data.playlist

import com.lorbevan.tv.data.model.Channel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Parser M3U/M3U8 conservador: lê `#EXTINF` (atributos `tvg-id`, `tvg-logo`,
 * `group-title`, `tvg-name`), aceita EXTVLCOPT/KODIPROP sem quebrar e ignora
 * tags desconhecidas sem exceção. Campos ausentes caem em fallbacks
 * (URL como nome, sem logo).
 */
object M3uParser {

    /**
     * Captures key="value" pairs, where keys are runs without spaces and values cannot contain
     * quotes, so tvg-logo="a b" keeps its space.
     */
    private val attrRegex = """(\S+?)="([^"]*)"""".toRegex()

    @Throws(NoSuchAlgorithmException::class)
    fun parse(raw: String): List<Channel> {
        val out = mutableListOf<Channel>()
        var pendingName: String? = null
        var pendingLogo: String? = null
        var pendingGroup: String? = null
        var pendingEpg: String? = null
        // Set by #EXTINF and cleared after a URL, so one header yields at most one channel; a
        // second #EXTINF before any URL overwrites the first one's fields.
        var hasPending = false

        for (lineRaw in raw.split("\r\n", "\n")) {
            val line = lineRaw.trim()
            if (line.isEmpty()) continue
            when {
                line.startsWith("#EXTM3U") -> Unit
                line.startsWith("#EXTINF") -> {
                    val afterColon = line.substringAfter(':', "")
                    // Uses the last comma, so commas inside attribute values survive but a comma
                    // in the display name cuts it: '#EXTINF:-1 group-title="A",News, Live' gives
                    // the name 'Live'.
                    val commaIdx = afterColon.lastIndexOf(',')
                    val attrs = if (commaIdx >= 0) afterColon.substring(0, commaIdx) else afterColon
                    val displayName = if (commaIdx >= 0) {
                        afterColon.substring(commaIdx + 1).trim()
                    } else {
                        ""
                    }
                    val map = attrRegex.findAll(attrs)
                        .associate { it.groupValues[1] to it.groupValues[2] }
                    // tvg-name wins over the display name; if both are blank the name stays null
                    // and the URL later becomes the channel name.
                    pendingName = map["tvg-name"]?.takeIf { it.isNotBlank() }
                        ?: displayName.takeIf { it.isNotBlank() }
                    pendingLogo = map["tvg-logo"]?.takeIf { it.isNotBlank() }
                    pendingGroup = map["group-title"]?.takeIf { it.isNotBlank() }
                    pendingEpg = map["tvg-id"]?.takeIf { it.isNotBlank() }
                    hasPending = true
                }
                line.startsWith("#") -> Unit // EXTVLCOPT, KODIPROP, EXT-X-*, etc.
                else -> { // linha de URL
                    // Skips URL lines with no header, including a second URL that would otherwise
                    // reuse the previous header.
                    if (!hasPending) continue
                    val url = line
                    out += Channel(
                        id = hashUrl(url),
                        name = pendingName ?: url,
                        streamUrl = url,
                        logoUrl = pendingLogo,
                        groupTitle = pendingGroup,
                        epgChannelId = pendingEpg,
                    )
                    hasPending = false
                }
            }
        }
        return out
    }

    /** Id estável (SHA-256 truncado) a partir da URL de stream. */
    @Throws(NoSuchAlgorithmException::class)
    private fun hashUrl(url: String): String {
        // toByteArray() encodes as UTF-8 by default, so the same URL always hashes to the same id.
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        // Keeps 16 hex characters, i.e. 8 of the 32 digest bytes, so a URL listed twice yields two
        // channels with the same id.
        return digest.joinToString("") { "%02x".format(it) }.take(16)
    }
}
