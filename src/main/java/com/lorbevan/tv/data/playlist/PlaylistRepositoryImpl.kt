/*
 * Turns three kinds of playlist source into channel lists, and reads Xtream account details. Raw
 * text is parsed directly. M3U URLs are downloaded, parsed and sorted by category and then name.
 * Xtream panels are queried twice, once for category names and once for live streams, and the
 * results are joined into Channel objects. Every network request goes through httpGetText, which
 * adds the user agent from settings when one is set. Failures on the channel paths surface as
 * PlaylistFetchException, while account-info failures yield null.
 */
package com.lorbevan.tv.data.playlist

import android.util.Log

import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.model.XtreamAccountInfo
import com.lorbevan.tv.data.settings.SettingsRepository

import java.net.URLEncoder
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class PlaylistRepositoryImpl(
    private val settingsRepository: SettingsRepository,
    private val client: OkHttpClient = OkHttpClient(),
) : PlaylistRepository {

    /**
     * Only the M3u branch sorts its result. Raw keeps parse order and needs no network. Xtream
     * keeps the order the server sends.
     */
    override suspend fun fetch(source: PlaylistSource): List<Channel> {
        return when (source) {
            is PlaylistSource.Raw -> M3uParser.parse(source.m3uText).ifEmpty {
                throw PlaylistFetchException("La lista de prueba está vacía.")
            }
            is PlaylistSource.M3u -> fetchM3u(source.url)
            is PlaylistSource.Xtream -> fetchXtream(source)
        }
    }

    override suspend fun fetchAccountInfo(source: PlaylistSource.Xtream): XtreamAccountInfo? = withContext(Dispatchers.IO) {
        // Any exception, including a failed status or malformed JSON, is logged and turned into
        // null. Callers therefore see the same result for a failure as for a reply without
        // user_info.
        try {
            val base = source.host.trimEnd('/')
            // Encoding keeps characters such as '&' or spaces in credentials from breaking the
            // query string.
            val user = URLEncoder.encode(source.username, "UTF-8")
            val pass = URLEncoder.encode(source.password, "UTF-8")

            val url = "$base/player_api.php" +
                "?username=$user" +
                "&password=$pass"

            val root = httpGetJsonObject(url)
            val info = root.optJSONObject("user_info") ?: return@withContext null

            XtreamAccountInfo(
                expDateEpochSeconds = info.optFlexibleLong("exp_date"),
                createdAtEpochSeconds = info.optFlexibleLong("created_at"),
                activeConnections = info.optFlexibleInt("active_cons"),
                maxConnections = info.optFlexibleInt("max_connections"),
            )
        } catch (e: Exception) {
            Log.w("LorbeVanAccountInfo", "fetchAccountInfo failed: ${e.message}")
            null
        }
    }

    private suspend fun fetchM3u(url: String): List<Channel> = withContext(Dispatchers.IO) {
        val text = httpGetText(url)
        val channels = M3uParser.parse(text).ifEmpty {
            throw PlaylistFetchException("No se encontraron canales en esa lista.")
        }
        // Sort by category, then by channel name, both case-insensitive
        channels.sortedWith(
            compareBy<com.lorbevan.tv.data.model.Channel, String>(String.CASE_INSENSITIVE_ORDER) {
                // Channels without a group title sort as if titled "Sin categoría". Example:
                // groups "Noticias", null and "Deportes" come out as Deportes, Noticias, then the
                // untitled one.
                it.groupTitle ?: "Sin categoría"
            }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name },
        )
    }

    private suspend fun fetchXtream(source: PlaylistSource.Xtream): List<Channel> = withContext(Dispatchers.IO) {
        val base = source.host.trimEnd('/')
        val user = URLEncoder.encode(source.username, "UTF-8")
        val pass = URLEncoder.encode(source.password, "UTF-8")
        val apiBase = "$base/player_api.php"

        // Category names are best-effort. On failure the map is empty and every channel falls
        // under "Sin categoría", while the stream request still runs. If a category_id repeats,
        // the later name wins.
        val categoryNames = try {
            httpGetJsonArray("$apiBase?username=$user&password=$pass&action=get_live_categories")
                .let { arr ->
                    buildMap {
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            put(o.optString("category_id"), o.optString("category_name"))
                        }
                    }
                }
        } catch (e: Exception) {
            Log.w("LorbeVanCategories", "get_live_categories failed: ${e.message}")
            emptyMap()
        }

        val streams = try {
            httpGetJsonArray("$apiBase?username=$user&password=$pass&action=get_live_streams")
        } catch (e: Exception) {
            throw PlaylistFetchException("No se pudo conectar con el panel Xtream: ${e.message}", e)
        }

        val liveChannels = buildList {
            for (i in 0 until streams.length()) {
                val o = streams.getJSONObject(i)
                // A missing stream_id becomes -1. Any id that is not positive is skipped, because
                // no stream URL can be built from it.
                val streamId = o.optInt("stream_id", -1)
                if (streamId <= 0) continue
                val name = o.optString("name", "Canal $streamId")

                // separator entries are not channels
                if (isDividerEntry(name)) continue

                // The already-encoded credentials become path segments. Hashing this URL gives an
                // id that stays the same while host, user, password and stream id are unchanged.
                val streamUrl = "$base/live/$user/$pass/$streamId"

                add(
                    Channel(
                        id = "xtream_" + hashUrl(streamUrl),
                        name = name,
                        streamUrl = streamUrl,
                        logoUrl = o.optFlexibleString("stream_icon"),
                        groupTitle = categoryNames[resolveCategoryId(o)] ?: "Sin categoría",
                        epgChannelId = o.optString("epg_channel_id").ifBlank { null },
                    ),
                )
            }
        }

        // Skipped entries don't count. A reply holding only dividers or bad ids also throws here.
        if (liveChannels.isEmpty()) {
            throw PlaylistFetchException("El panel no devolvió canales — revisa usuario/contraseña.")
        }

        liveChannels
    }

    // Falls back to the first entry of category_ids when category_id is blank or "0".
    private fun resolveCategoryId(o: JSONObject): String {
        // Example: category_id "0" with category_ids [12, 7] resolves to "12". If both are absent,
        // the blank value is returned and normally matches no category name.
        var catId = o.optString("category_id")
        if (catId.isNullOrBlank() || catId == "0") {
            val arr = o.optJSONArray("category_ids")
            if (arr != null && arr.length() > 0) catId = arr.optString(0)
        }
        return catId
    }

    // Accepts a string or an array value; for arrays the first non-blank entry is returned.
    private fun JSONObject.optFlexibleString(name: String): String? {
        val raw = opt(name)
        val s = when (raw) {
            is String -> raw
            is JSONArray -> raw.toString()
            else -> null
        } ?: return null
        val trimmed = s.trim()
        if (trimmed.isBlank()) return null
        if (trimmed.startsWith("[")) {
            return runCatching { JSONArray(trimmed) }.getOrNull()
                ?.let { arr ->
                    (0 until arr.length()).asSequence()
                        .mapNotNull { i -> arr.optString(i).takeIf { it.isNotBlank() } }
                        .firstOrNull()
                }
        }
        return trimmed
    }

    // Separator entries start and end with '='.
    private fun isDividerEntry(name: String): Boolean {
        val n = name.trim()
        // For example, "==== SPORTS ====" is a divider. A lone "=" matches too.
        return n.startsWith("=") && n.endsWith("=")
    }

    private suspend fun httpGetText(url: String): String {
        // The settings flow is read fresh on every request. first() suspends until it emits a
        // value.
        val ua = settingsRepository.userAgent.first()
        val request = Request.Builder().url(url).apply {
            if (!ua.isNullOrBlank()) header("User-Agent", ua)
        }.build()

        return try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) {
                    throw PlaylistFetchException("El servidor respondió ${resp.code} al pedir la lista.")
                }
                resp.body.string()
            }
        } catch (e: PlaylistFetchException) {
            // A bad-status exception is rethrown as is, so it isn't wrapped again under the
            // generic message.
            throw e
        } catch (e: Exception) {
            throw PlaylistFetchException("No se pudo cargar la lista: ${e.message}", e)
        }
    }

    /**
     * Parse errors from the JSONArray constructor are not wrapped here. In fetchXtream the
     * surrounding try catches them.
     */
    private suspend fun httpGetJsonArray(url: String): JSONArray =
        JSONArray(httpGetText(url))

    private suspend fun httpGetJsonObject(url: String): JSONObject =
        JSONObject(httpGetText(url))

    // Accepts numbers given either as JSON numbers or as strings.
    private fun JSONObject.optFlexibleLong(name: String): Long? {
        // Example: 1700 and "1700" both give 1700L. A JSON null prints as "null" and becomes null,
        // as does text such as "abc".
        val raw = opt(name) ?: return null
        val s = raw.toString().trim()
        if (s.isBlank() || s == "null") return null
        return s.toLongOrNull()
    }

    private fun JSONObject.optFlexibleInt(name: String): Int? {
        val raw = opt(name) ?: return null
        val s = raw.toString().trim()
        if (s.isBlank() || s == "null") return null
        // Values outside the Int range, or with a fraction such as "3.0", give null.
        return s.toIntOrNull()
    }

    private fun hashUrl(url: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        // Each byte becomes two lowercase hex characters, so keeping 16 characters uses the first
        // 8 bytes of the digest.
        return bytes.joinToString("") { "%02x".format(it) }.take(16)
    }
}
