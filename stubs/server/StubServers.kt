/*
 * Stand-in for the servers the app talks to (IPTV provider, pairing server, update server):
 * starts them all as ONE HTTP server on a loopback port (127.0.0.1). The app is pointed at it with
 * the system property `lorbevan.serverBase`; lists added by hand use the URLs it serves.
 * Data files come from the folder named by the system property `lorbevan.stubData`, else
 * `stubs/data` under the current directory.
 *
 * Start by hand: java -cp target/classes:<kotlin-stdlib.jar> stubs.server.StubServersKt [port]
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object StubServers {

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var lastPort = 0
    private val requests = ArrayDeque<Pair<String, String?>>()

    /** Base URL of the running server, e.g. "http://127.0.0.1:8090" (no trailing slash). */
    @Volatile
    var baseUrl: String? = null
        private set

    /**
     * Starts the server on [port] (0 = the port used before in this process if still free, else any
     * free port) and returns its base URL. Calling it while running returns the running base URL.
     */
    @Synchronized
    fun start(port: Int = 0): String {
        baseUrl?.let { return it }
        val loopback = InetAddress.getByName("127.0.0.1")
        val reused = if (port == 0 && lastPort != 0) {
            runCatching { HttpServer.create(InetSocketAddress(loopback, lastPort), 50) }.getOrNull()
        } else {
            null
        }
        val http = reused ?: HttpServer.create(InetSocketAddress(loopback, port), 50)
        val provider = ProviderStub()
        http.createContext("/") { ex -> handle(ex, provider) }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.executor = pool
        http.start()
        server = http
        lastPort = http.address.port
        return "http://127.0.0.1:$lastPort".also { baseUrl = it }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
        baseUrl = null
    }

    /** User-Agent of the last request whose path starts with [pathPrefix], or null. */
    fun lastUserAgent(pathPrefix: String): String? = synchronized(requests) {
        requests.lastOrNull { it.first.startsWith(pathPrefix) }?.second
    }

    /** Number of requests seen whose path starts with [pathPrefix]. */
    fun requestCount(pathPrefix: String): Int = synchronized(requests) {
        requests.count { it.first.startsWith(pathPrefix) }
    }

    private fun handle(ex: HttpExchange, provider: ProviderStub) {
        val path = ex.requestURI.rawPath
        synchronized(requests) {
            requests.addLast(path to ex.requestHeaders.getFirst("User-Agent"))
            if (requests.size > 1000) requests.removeFirst()
        }
        try {
            val base = baseUrl ?: "http://127.0.0.1:${ex.localAddress.port}"
            when {
                path == "/pair.php" -> PairingStub.handle(ex)
                path.startsWith("/update/") -> UpdateStub.handle(ex, base)
                else -> provider.handle(ex, base)
            }
        } catch (e: Exception) {
            runCatching { sendText(ex, 500, "text/plain", "stub error: ${e.message}") }
        } finally {
            ex.close()
        }
    }
}

/** Starts the stand-in servers on the port given as first argument (default 8090) until killed. */
fun main(args: Array<String>) {
    val base = StubServers.start(args.firstOrNull()?.toInt() ?: 8090)
    println(base)
    Thread.currentThread().join()
}

/** The data folder: system property `lorbevan.stubData`, else `stubs/data` under the current directory. */
internal fun dataDir(): File = File(System.getProperty("lorbevan.stubData") ?: "stubs/data")

/** A data file's text with every {BASE} replaced by [base]. */
internal fun dataText(relative: String, base: String): String? =
    File(dataDir(), relative).takeIf { it.isFile }?.readText()?.replace("{BASE}", base)

/**
 * Rows of a tab-separated data file: the first line not starting with '#' names the columns.
 */
internal fun readTsv(relative: String): List<Map<String, String>> {
    val lines = File(dataDir(), relative).readLines(Charsets.UTF_8)
        .filter { it.isNotBlank() && !it.startsWith("#") }
    if (lines.isEmpty()) return emptyList()
    val header = lines.first().split('\t')
    return lines.drop(1).map { line ->
        val cells = line.split('\t')
        header.withIndex().associate { (i, name) -> name to cells.getOrElse(i) { "" }.trim() }
    }
}

/** Decodes "a=1&b=x%20y" into a map (last value wins). */
internal fun parseForm(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val name = pair.substringBefore('=')
        val value = pair.substringAfter('=', "")
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

/** Writes maps, lists, strings, numbers, booleans and null as JSON. */
internal fun toJson(value: Any?): String = when (value) {
    null -> "null"
    is String -> buildString {
        append('"')
        for (c in value) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }
    is Number, is Boolean -> value.toString()
    is Map<*, *> -> value.entries.joinToString(",", "{", "}") { (k, v) -> toJson(k.toString()) + ":" + toJson(v) }
    is Iterable<*> -> value.joinToString(",", "[", "]") { toJson(it) }
    else -> toJson(value.toString())
}

internal fun sendJson(ex: HttpExchange, code: Int, value: Any?) =
    sendText(ex, code, "application/json; charset=utf-8", toJson(value))

internal fun sendText(ex: HttpExchange, code: Int, contentType: String, text: String) =
    sendBytes(ex, code, contentType, text.toByteArray(Charsets.UTF_8))

/**
 * Sends [bytes] with its Content-Length; a HEAD request gets the headers only, and a GET with a
 * "Range: bytes=a-b" header on a 200 answer gets that part as 206 (or 416 when outside the body).
 */
internal fun sendBytes(ex: HttpExchange, code: Int, contentType: String, bytes: ByteArray) {
    var status = code
    var body = bytes
    val headers = ex.responseHeaders
    headers.set("Content-Type", contentType)
    if (code == 200) {
        headers.set("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")
        val m = range?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
        if (m != null) {
            val (a, b) = m.destructured
            val size = bytes.size.toLong()
            val first = if (a.isEmpty()) (size - (b.toLongOrNull() ?: 0L)).coerceAtLeast(0) else a.toLong()
            val last = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1)
            if (first >= size || first > last) {
                headers.set("Content-Range", "bytes */$size")
                status = 416
                body = ByteArray(0)
            } else {
                headers.set("Content-Range", "bytes $first-$last/$size")
                status = 206
                body = bytes.copyOfRange(first.toInt(), last.toInt() + 1)
            }
        }
    }
    if (ex.requestMethod.equals("HEAD", ignoreCase = true)) {
        headers.set("Content-Length", body.size.toString())
        ex.sendResponseHeaders(status, -1)
        return
    }
    ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
}
