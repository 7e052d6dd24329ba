/*
 * Polls a pairing endpoint with this device's code until the server reports the code as redeemed,
 * then turns the JSON reply into a PairingPayload. awaitPairing drives the loop, poll runs each
 * blocking HTTP request on the IO dispatcher and maps any failure to null, and toPairingPayload
 * chooses the payload from the mode field.
 */
package com.lorbevan.tv.data.pairing

import android.content.Context
import com.lorbevan.tv.data.model.PlaylistSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * A getter, so the system property is read again on every request; when lorbevan.serverBase is
 * set, /pair.php is appended to it instead of using the fallback URL.
 */
private val PAIR_BASE_URL get() = System.getProperty("lorbevan.serverBase")?.let { "$it/pair.php" } ?: "https://pairing.example/pair.php"
private const val POLL_INTERVAL_MS = 3000L

/**
 * Emparejamiento contra el backend: consulta el servidor con el código cada
 * [POLL_INTERVAL_MS] hasta que el celular entregue una lista o un EPG.
 */
class RealPairingRepository(
    private val context: Context,
    private val client: OkHttpClient = OkHttpClient(),
) : PairingRepository {

    override suspend fun requestCode(): String = DeviceIdentity.pairingCode(context)

    /**
     * Only a reply whose status is exactly "ready" ends the loop; null or any other status waits
     * 3000 ms and polls again, so otherwise the loop only exits when the coroutine is cancelled.
     */
    override suspend fun awaitPairing(code: String, onProgress: (String) -> Unit): PairingPayload {
        while (true) {
            val ready = poll(code)
            if (ready != null && ready.optString("status") == "ready") {
                return toPairingPayload(ready)
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    /**
     * An unknown mode throws here, and a missing field makes getString throw a JSONException;
     * either escapes awaitPairing.
     */
    private fun toPairingPayload(json: JSONObject): PairingPayload = when (json.optString("mode")) {
        "m3u" -> PairingPayload.List(
            PlaylistSource.M3u(url = json.getString("url")),
        )
        "xtream" -> PairingPayload.List(
            PlaylistSource.Xtream(
                host = json.getString("host"),
                username = json.getString("username"),
                password = json.getString("password"),
            ),
        )
        "epg" -> PairingPayload.Epg(url = json.getString("url"))
        else -> throw IllegalStateException("Respuesta de emparejamiento no reconocida.")
    }

    /** null = respuesta no exitosa o error; un objeto = la respuesta del servidor. */
    private suspend fun poll(code: String): JSONObject? = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$PAIR_BASE_URL?code=$code").build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                JSONObject(resp.body.string())
            }
        } catch (e: Exception) {
            // Also catches an unparseable body, so bad JSON is retried like a network error.
            null // red caída momentánea: reintentamos en el siguiente ciclo
        }
    }

}
