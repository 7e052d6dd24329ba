/*
 * Stand-in for the pairing server (/pair.php) that RealPairingRepository polls. The TV side asks
 * with GET ?code=C; the phone side sends a list or an EPG for C with a plain form POST (code, mode,
 * and url, or host / username / password). A sent payload is handed over once, then C is pending
 * again.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap

internal object PairingStub {

    private val REQUIRED = mapOf(
        "m3u" to listOf("url"),
        "xtream" to listOf("host", "username", "password"),
        "epg" to listOf("url"),
    )

    /** Payloads sent by phones, by upper-case code, waiting for the TV to poll. */
    private val waiting = ConcurrentHashMap<String, Map<String, String>>()

    fun handle(ex: HttpExchange) {
        val query = parseForm(ex.requestURI.rawQuery)
        when (ex.requestMethod.uppercase()) {
            "GET" -> {
                val code = query["code"]?.trim()?.uppercase()
                if (code.isNullOrEmpty()) return refuse(ex, "Falta el código.")
                val payload = waiting.remove(code)
                sendJson(ex, 200, if (payload == null) mapOf("status" to "pending") else mapOf("status" to "ready") + payload)
            }
            "POST" -> {
                val form = query + parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                val code = form["code"]?.trim()?.uppercase()
                val mode = form["mode"]?.trim()
                val fields = mode?.let { REQUIRED[it] }
                if (code.isNullOrEmpty() || fields == null) return refuse(ex, "Faltan el código o el modo (m3u, xtream, epg).")
                if (fields.any { form[it].isNullOrBlank() }) return refuse(ex, "Faltan campos: ${fields.joinToString()}.")
                waiting[code] = mapOf("mode" to mode!!) + fields.associateWith { form[it]!!.trim() }
                sendJson(ex, 200, mapOf("status" to "ok"))
            }
            else -> sendText(ex, 405, "text/plain", "method not allowed")
        }
    }

    private fun refuse(ex: HttpExchange, message: String) =
        sendJson(ex, 400, mapOf("status" to "error", "message" to message))
}
