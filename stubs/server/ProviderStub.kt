/*
 * Stand-in for an IPTV provider: M3U playlists (/lists/<name>.m3u), an Xtream panel
 * (/player_api.php), live streams (/live/<user>/<pass>/<id> and /streams/<name>.ts), channel logos
 * (/logos/<x>.png) and an XMLTV guide (/epg.xml, /epg.xml.gz), all from the data files in
 * stubs/data (lists/, xtream/, streams/, logos/, epg/).
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

internal class ProviderStub {

    fun handle(ex: HttpExchange, base: String) {
        val path = ex.requestURI.rawPath
        val query = parseForm(ex.requestURI.rawQuery)
        when {
            path.startsWith("/lists/") -> {
                val text = dataText("lists/" + path.removePrefix("/lists/").substringAfterLast('/'), base)
                if (text == null) notFound(ex) else sendText(ex, 200, "audio/x-mpegurl; charset=utf-8", text)
            }
            path == "/player_api.php" -> playerApi(ex, query, base)
            path.startsWith("/live/") -> live(ex, path.removePrefix("/live/").split('/'))
            path.startsWith("/streams/") -> {
                val name = path.removePrefix("/streams/").substringAfterLast('/').substringBeforeLast('.')
                val dead = File(dataDir(), "streams/dead.txt").takeIf { it.isFile }?.readLines().orEmpty()
                if (name in dead) sendText(ex, 503, "text/plain", "stream offline") else sendStream(ex)
            }
            path.startsWith("/logos/") -> {
                val file = File(dataDir(), "logos/" + path.removePrefix("/logos/").substringAfterLast('/'))
                if (file.isFile) sendBytes(ex, 200, "image/png", file.readBytes()) else notFound(ex)
            }
            path == "/epg.xml" -> sendBytes(ex, 200, "application/xml; charset=utf-8", guide())
            path == "/epg.xml.gz" -> {
                val out = ByteArrayOutputStream()
                GZIPOutputStream(out).use { it.write(guide()) }
                sendBytes(ex, 200, "application/gzip", out.toByteArray())
            }
            else -> notFound(ex)
        }
    }

    /** The account of these credentials, or null when they do not match one. */
    private fun account(username: String?, password: String?): Map<String, String>? =
        readTsv("xtream/accounts.tsv").firstOrNull { it["username"] == username && it["password"] == password }

    /**
     * Xtream panel: without action, user_info and server_info; get_live_categories and
     * get_live_streams as JSON arrays. Wrong credentials get {"user_info":{"auth":0}}, or an empty
     * array for an action.
     */
    private fun playerApi(ex: HttpExchange, query: Map<String, String>, base: String) {
        // Only username, password and action are read here, so a category_id added to
        // get_live_streams is ignored and every stream comes back, unlike Xtream panels, which
        // return just the streams of that category.
        val action = query["action"]
        val acc = account(query["username"], query["password"])
        if (acc == null) {
            sendJson(ex, 200, if (action == null) mapOf("user_info" to mapOf("auth" to 0)) else emptyList<Any>())
            return
        }
        when (action) {
            null -> {
                val now = System.currentTimeMillis() / 1000
                val exp = now + (acc["expires_in_days"]?.toLongOrNull() ?: 30) * 86_400
                val port = base.substringAfterLast(':')
                sendJson(
                    ex, 200,
                    mapOf(
                        "user_info" to mapOf(
                            "username" to acc["username"],
                            "password" to acc["password"],
                            "message" to "",
                            "auth" to 1,
                            "status" to if (exp > now) "Active" else "Expired",
                            "exp_date" to exp.toString(),
                            "is_trial" to "0",
                            "active_cons" to acc["active_cons"],
                            "created_at" to (now - (acc["created_days_ago"]?.toLongOrNull() ?: 0) * 86_400).toString(),
                            "max_connections" to acc["max_connections"],
                            "allowed_output_formats" to listOf("m3u8", "ts"),
                        ),
                        "server_info" to mapOf(
                            "url" to "127.0.0.1",
                            "port" to port,
                            "server_protocol" to "http",
                            "timezone" to "UTC",
                            "timestamp_now" to now,
                        ),
                    ),
                )
            }
            "get_live_categories" -> sendJson(
                ex, 200,
                readTsv("xtream/categories.tsv").map {
                    mapOf("category_id" to it["category_id"], "category_name" to it["category_name"], "parent_id" to 0)
                },
            )
            "get_live_streams" -> sendJson(
                ex, 200,
                readTsv("xtream/streams.tsv").mapIndexed { i, s ->
                    mapOf(
                        "num" to i + 1,
                        "name" to s["name"],
                        "stream_type" to "live",
                        "stream_id" to s["stream_id"]!!.toInt(),
                        "stream_icon" to s["stream_icon"]!!.replace("{BASE}", base),
                        "epg_channel_id" to s["epg_channel_id"]!!.ifEmpty { null },
                        "category_id" to s["category_id"],
                        "category_ids" to s["category_ids"]!!.split(',').filter { it.isNotBlank() }.map { it.trim().toInt() },
                        "tv_archive" to 0,
                        "direct_source" to "",
                    )
                },
            )
            else -> sendJson(ex, 200, emptyList<Any>())
        }
    }

    /** /live/<user>/<pass>/<id>[.ext]: the stream when the account and the stream id exist. */
    private fun live(ex: HttpExchange, parts: List<String>) {
        if (parts.size != 3) return notFound(ex)
        val user = java.net.URLDecoder.decode(parts[0], "UTF-8")
        val pass = java.net.URLDecoder.decode(parts[1], "UTF-8")
        if (account(user, pass) == null) return sendText(ex, 401, "text/plain", "unauthorized")
        val id = parts[2].substringBefore('.')
        if (readTsv("xtream/streams.tsv").none { it["stream_id"] == id }) return notFound(ex)
        sendStream(ex)
    }

    /**
     * Every stream, whatever its id or name, is the same file streams/sample.ts sent whole as one
     * finite body, not a continuous live feed from a provider.
     */
    private fun sendStream(ex: HttpExchange) =
        sendBytes(ex, 200, "video/mp2t", File(dataDir(), "streams/sample.ts").readBytes())

    /**
     * The XMLTV guide with each {T+N} / {T-N} replaced by the current hour plus/minus N minutes,
     * written as "yyyyMMddHHmmss +0000".
     */
    private fun guide(): ByteArray {
        val hour = System.currentTimeMillis() / 3_600_000 * 3_600_000
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val template = File(dataDir(), "epg/guide.xml").readText(Charsets.UTF_8)
        return Regex("""\{T([+-]\d+)\}""").replace(template) {
            fmt.format(Date(hour + it.groupValues[1].toLong() * 60_000))
        }.toByteArray(Charsets.UTF_8)
    }

    private fun notFound(ex: HttpExchange) = sendText(ex, 404, "text/plain", "not found")
}
