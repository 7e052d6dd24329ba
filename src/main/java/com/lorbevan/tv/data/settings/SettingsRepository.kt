/*
 * Keeps the user's settings, saved playlists, manual EPG sources and per-list caches in the
 * Preferences DataStore reached through context.dataStore. Reads are Flows mapped from the store's
 * data, or one-shot reads through first(), and writes are suspend edit blocks. Playlists, EPG
 * sources, import metadata, cached channels and account info are stored as JSON text. Selected and
 * favourite ids are stored as comma-joined text and read back through parseSelectedIds. Each
 * method that changes a collection reads the current value and writes the result inside the same
 * edit block, and stored JSON that fails to parse reads back as empty or null instead of throwing.
 */
package com.lorbevan.tv.data.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lorbevan.tv.data.model.Channel
import com.lorbevan.tv.data.model.PlaylistSource
import com.lorbevan.tv.data.model.XtreamAccountInfo
import com.lorbevan.tv.data.pairing.DeviceIdentity
import com.lorbevan.tv.data.pro.ProLicense
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class SettingsRepository(private val context: Context) {

    /**
     * Key names under which each value is stored; renaming a string here makes values written
     * under the old name unreadable.
     */
    internal object Keys {
        val SAVED_LISTS = stringPreferencesKey("saved_lists")
        val SELECTED_IDS = stringPreferencesKey("selected_ids")
        val USER_AGENT = stringPreferencesKey("user_agent")
        val BUFFER_PRESET = stringPreferencesKey("buffer_preset")
        val FAVORITE_CHANNEL_IDS = stringPreferencesKey("favorite_channel_ids")
        val LAST_CHANNEL_ID = stringPreferencesKey("last_channel_id")
        val IS_PRO = booleanPreferencesKey("is_pro")
        val LANGUAGE = stringPreferencesKey("language")
        val RESUME_LAST_CHANNEL = booleanPreferencesKey("resume_last_channel")
        val EPG_SOURCES = stringPreferencesKey("epg_sources")
        val EPG_IMPORT_META = stringPreferencesKey("epg_import_meta")
    }

    /**
     * Defaults to false when the flag was never written; within this class only redeemProCode
     * writes it, and only ever to true.
     */
    val isPro: Flow<Boolean> = context.dataStore.data.map { it[Keys.IS_PRO] ?: false }

    fun deviceCode(): String = DeviceIdentity.pairingCode(context)

    /** Valida el código y, si es correcto, activa Pro de forma local. */
    suspend fun redeemProCode(code: String): Boolean {
        // The code is checked before the store is touched, so an invalid code leaves the flag as
        // it was and does not revoke an earlier activation.
        val valid = ProLicense.isValid(deviceCode(), code)
        if (valid) context.dataStore.edit { it[Keys.IS_PRO] = true }
        return valid
    }

    /**
     * Parses the whole JSON again each time the store emits, and the store emits on changes to any
     * key, not only this one.
     */
    val savedLists: Flow<List<SavedPlaylist>> = context.dataStore.data.map { prefs ->
        parseSavedLists(prefs[Keys.SAVED_LISTS])
    }

    val selectedListIds: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        parseSelectedIds(prefs[Keys.SELECTED_IDS])
    }

    /**
     * Both keys are read from the same preferences snapshot. Selected ids with no matching list
     * are dropped, and the result follows saved-list order, not selection order.
     */
    val selectedLists: Flow<List<SavedPlaylist>> = context.dataStore.data.map { prefs ->
        val selectedIds = parseSelectedIds(prefs[Keys.SELECTED_IDS])
        parseSavedLists(prefs[Keys.SAVED_LISTS]).filter { it.id in selectedIds }
    }

    val userAgent: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[Keys.USER_AGENT].orEmpty()
    }

    /**
     * Unknown stored values read as "normal", which covers saveBufferPreset storing any string it
     * is given unchecked.
     */
    val bufferPreset: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[Keys.BUFFER_PRESET]?.takeIf { it in setOf("low", "normal", "high") } ?: "normal"
    }

    /** Código de idioma guardado; vacío si no hay ninguna preferencia guardada. */
    val language: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[Keys.LANGUAGE].orEmpty()
    }

    /**
     * Defaults to true, so resuming stays on until the user turns it off.
     */
    val resumeLastChannel: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[Keys.RESUME_LAST_CHANNEL] ?: true
    }

    /**
     * Favourites reuse the comma-joined id format, so an id containing a comma would read back as
     * two ids.
     */
    val favoriteChannelIds: Flow<Set<String>> = context.dataStore.data.map { prefs ->
        parseSelectedIds(prefs[Keys.FAVORITE_CHANNEL_IDS])
    }

    /** Último canal reproducido; vacío si no hay ninguno guardado todavía. */
    val lastChannelId: Flow<String> = context.dataStore.data.map { prefs -> prefs[Keys.LAST_CHANNEL_ID].orEmpty() }

    /** Orígenes XMLTV manuales. */
    val epgSources: Flow<List<EpgSource>> = context.dataStore.data.map { prefs ->
        parseEpgSources(prefs[Keys.EPG_SOURCES])
    }

    /**
     * Set plus and minus make this idempotent: adding an existing id or removing a missing one
     * stores the same set. Example: "a,b" with ("c", true) stores "a,b,c".
     */
    suspend fun setFavorite(channelId: String, favorite: Boolean) {
        context.dataStore.edit { prefs ->
            val current = parseSelectedIds(prefs[Keys.FAVORITE_CHANNEL_IDS])
            val updated = if (favorite) current + channelId else current - channelId
            prefs[Keys.FAVORITE_CHANNEL_IDS] = updated.joinToString(",")
        }
    }

    suspend fun saveUserAgent(value: String) {
        context.dataStore.edit { prefs -> prefs[Keys.USER_AGENT] = value }
    }

    suspend fun saveBufferPreset(value: String) {
        context.dataStore.edit { prefs -> prefs[Keys.BUFFER_PRESET] = value }
    }

    suspend fun saveLanguage(value: String) {
        context.dataStore.edit { prefs -> prefs[Keys.LANGUAGE] = value }
    }

    suspend fun saveResumeLastChannel(value: Boolean) {
        context.dataStore.edit { prefs -> prefs[Keys.RESUME_LAST_CHANNEL] = value }
    }

    suspend fun saveLastChannelId(channelId: String) {
        context.dataStore.edit { prefs -> prefs[Keys.LAST_CHANNEL_ID] = channelId }
    }

    /**
     * The added flag is set inside the edit lambda and read only after edit returns.
     */
    suspend fun addList(source: PlaylistSource, name: String? = null): Boolean {
        var added = true
        context.dataStore.edit { prefs ->
            val current = parseSavedLists(prefs[Keys.SAVED_LISTS])
            // Plan Pro: varias listas (hasta [MAX_SAVED_LISTS]); gratis: solo una ([FREE_MAX_SAVED_LISTS]).
            val maxLists = if (prefs[Keys.IS_PRO] == true) MAX_SAVED_LISTS else FREE_MAX_SAVED_LISTS
            // When the limit is reached, return@edit leaves the store unchanged. Example: a free
            // user with one saved list gets maxLists 1, and 1 >= 1 returns false.
            if (current.size >= maxLists) {
                added = false
                return@edit
            }
            // The id is the current time in milliseconds as text; it also names this list's cache
            // keys.
            val id = System.currentTimeMillis().toString()
            val newList = SavedPlaylist(id = id, name = name?.takeIf { it.isNotBlank() } ?: defaultNameFor(source), source = source)
            prefs[Keys.SAVED_LISTS] = serializeSavedLists(current + newList)
            val selected = parseSelectedIds(prefs[Keys.SELECTED_IDS])
            // A newly added list is selected at once.
            prefs[Keys.SELECTED_IDS] = (selected + id).joinToString(",")
        }
        return added
    }

    suspend fun setSelected(id: String, selected: Boolean) {
        context.dataStore.edit { prefs ->
            val current = parseSelectedIds(prefs[Keys.SELECTED_IDS])
            val updated = if (selected) current + id else current - id
            prefs[Keys.SELECTED_IDS] = updated.joinToString(",")
        }
    }

    suspend fun rename(id: String, newName: String) {
        // Blank names return before any edit. An unknown id rewrites the same lists unchanged.
        if (newName.isBlank()) return
        context.dataStore.edit { prefs ->
            val current = parseSavedLists(prefs[Keys.SAVED_LISTS])
                .map { if (it.id == id) it.copy(name = newName) else it }
            prefs[Keys.SAVED_LISTS] = serializeSavedLists(current)
        }
    }

    /**
     * Removes the list, its selection and both of its cache entries in a single edit, so no cache
     * is left under a deleted id.
     */
    suspend fun delete(id: String) {
        context.dataStore.edit { prefs ->
            val remaining = parseSavedLists(prefs[Keys.SAVED_LISTS]).filterNot { it.id == id }
            prefs[Keys.SAVED_LISTS] = serializeSavedLists(remaining)
            val selected = parseSelectedIds(prefs[Keys.SELECTED_IDS])
            prefs[Keys.SELECTED_IDS] = (selected - id).joinToString(",")
            prefs.remove(cachedChannelsKey(id))
            prefs.remove(cachedXtreamInfoKey(id))
        }
    }

    /**
     * Añade un origen XMLTV manual. Devuelve false si la URL está vacía o si no se ha podido
     * guardar.
     */
    suspend fun addEpgSource(url: String, name: String? = null): Boolean {
        // Blank URLs are rejected before opening an edit; the limit check inside the edit is the
        // other way this returns false.
        if (url.isBlank()) return false
        var added = true
        context.dataStore.edit { prefs ->
            val current = parseEpgSources(prefs[Keys.EPG_SOURCES])
            if (current.size >= MAX_EPG_SOURCES) {
                added = false
                return@edit
            }
            // Appends the URL's hash to the time, so two different URLs added in the same
            // millisecond still get different ids unless their hashes match.
            val id = System.currentTimeMillis().toString() + "_" + url.hashCode()
            // Without a usable name, the URL itself is shown.
            val newSource = EpgSource(id = id, name = name?.takeIf { it.isNotBlank() } ?: url, url = url)
            prefs[Keys.EPG_SOURCES] = serializeEpgSources(current + newSource)
        }
        return added
    }

    suspend fun deleteEpgSource(id: String) {
        context.dataStore.edit { prefs ->
            val remaining = parseEpgSources(prefs[Keys.EPG_SOURCES]).filterNot { it.id == id }
            prefs[Keys.EPG_SOURCES] = serializeEpgSources(remaining)
        }
    }

    /**
     * Takes one snapshot instead of observing changes; returns null when the key is unset or its
     * JSON does not parse.
     */
    suspend fun epgImportMeta(): EpgImportMeta? =
        parseEpgImportMeta(context.dataStore.data.map { prefs -> prefs[Keys.EPG_IMPORT_META] }.first())

    suspend fun saveEpgImportMeta(meta: EpgImportMeta) {
        context.dataStore.edit { prefs ->
            prefs[Keys.EPG_IMPORT_META] = serializeEpgImportMeta(meta)
        }
    }

    private fun serializeEpgImportMeta(meta: EpgImportMeta): String = JSONObject().apply {
        put("batchId", meta.batchId)
        put("windowStartMillis", meta.windowStartMillis)
        put("windowEndMillis", meta.windowEndMillis)
        // The sets are written as JSON arrays in the sets' iteration order.
        put("sourceIds", JSONArray(meta.sourceIds.toList()))
        put("channelIds", JSONArray(meta.channelIds.toList()))
    }.toString()

    private fun parseEpgImportMeta(json: String?): EpgImportMeta? {
        // Conjunto de cadenas de un array JSON; vacío si la clave no existe.
        fun stringSet(obj: JSONObject, key: String): Set<String> {
            // A missing array yields an empty set, and repeated strings collapse into one entry.
            val array = obj.optJSONArray(key) ?: return emptySet()
            return (0 until array.length()).map { array.getString(it) }.toSet()
        }
        if (json.isNullOrBlank()) return null
        // getLong throws when batchId or either window bound is missing or not numeric, so the
        // whole record reads as null.
        return try {
            val obj = JSONObject(json)
            EpgImportMeta(
                obj.getLong("batchId"),
                obj.getLong("windowStartMillis"),
                obj.getLong("windowEndMillis"),
                stringSet(obj, "sourceIds"),
                stringSet(obj, "channelIds"),
            )
        } catch (_: Exception) {
            null
        }
    }

    internal fun serializeEpgSources(sources: List<EpgSource>): String {
        val array = JSONArray()
        sources.forEach { source ->
            array.put(
                JSONObject().apply {
                    put("id", source.id)
                    put("name", source.name)
                    put("url", source.url)
                },
            )
        }
        return array.toString()
    }

    /**
     * optString returns an empty string for missing fields, so an incomplete entry becomes an
     * EpgSource with empty values. Any JSON error discards every entry.
     */
    internal fun parseEpgSources(json: String?): List<EpgSource> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                EpgSource(
                    id = obj.optString("id"),
                    name = obj.optString("name"),
                    url = obj.optString("url"),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Clave de la caché local de canales por lista. */
    internal fun cachedChannelsKey(listId: String) = stringPreferencesKey("cached_channels_$listId")

    /** Clave de la caché local de la metadata de cuenta Xtream por lista. */
    internal fun cachedXtreamInfoKey(listId: String) = stringPreferencesKey("cached_xtream_info_$listId")

    /**
     * One-shot read of the current snapshot; a list with no cache gives an empty list.
     */
    suspend fun cachedChannelsFor(listId: String): List<Channel> =
        parseCachedChannels(context.dataStore.data.first()[cachedChannelsKey(listId)])

    suspend fun setCachedChannels(listId: String, channels: List<Channel>) {
        context.dataStore.edit { prefs ->
            prefs[cachedChannelsKey(listId)] = serializeCachedChannels(channels)
        }
    }

    private fun serializeCachedChannels(channels: List<Channel>): String {
        val array = JSONArray()
        channels.forEach { channel ->
            array.put(
                JSONObject().apply {
                    put("id", channel.id)
                    put("name", channel.name)
                    put("streamUrl", channel.streamUrl)
                    // Null logo and group are left out rather than written as JSON null.
                    channel.logoUrl?.let { put("logoUrl", it) }
                    channel.groupTitle?.let { put("groupTitle", it) }
                },
            )
        }
        return array.toString()
    }

    private fun parseCachedChannels(json: String?): List<Channel> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                Channel(
                    id = obj.optString("id"),
                    name = obj.optString("name"),
                    streamUrl = obj.optString("streamUrl"),
                    logoUrl = obj.optString("logoUrl").takeIf { it.isNotBlank() },
                    groupTitle = obj.optString("groupTitle").takeIf { it.isNotBlank() },
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    suspend fun cachedXtreamInfoFor(listId: String): XtreamAccountInfo? =
        parseCachedXtreamInfo(context.dataStore.data.first()[cachedXtreamInfoKey(listId)])

    suspend fun setCachedXtreamInfo(listId: String, info: XtreamAccountInfo) {
        context.dataStore.edit { prefs ->
            prefs[cachedXtreamInfoKey(listId)] = serializeCachedXtreamInfo(info)
        }
    }

    /** Límites de listas guardadas (Pro y gratis) y de orígenes EPG. */
    companion object {
        const val MAX_SAVED_LISTS = 5
        const val FREE_MAX_SAVED_LISTS = 1
        /** Orígenes XMLTV manuales máximos. */
        const val MAX_EPG_SOURCES = 2
    }

    /**
     * Only non-null fields are written, and parseCachedXtreamInfo uses has() to turn absent fields
     * back into null.
     */
    private fun serializeCachedXtreamInfo(info: XtreamAccountInfo): String = JSONObject().apply {
        info.expDateEpochSeconds?.let { put("expDateEpochSeconds", it) }
        info.createdAtEpochSeconds?.let { put("createdAtEpochSeconds", it) }
        info.activeConnections?.let { put("activeConnections", it) }
        info.maxConnections?.let { put("maxConnections", it) }
    }.toString()

    private fun parseCachedXtreamInfo(json: String?): XtreamAccountInfo? {
        if (json.isNullOrBlank()) return null
        return try {
            val obj = JSONObject(json)
            XtreamAccountInfo(
                expDateEpochSeconds = if (obj.has("expDateEpochSeconds")) obj.getLong("expDateEpochSeconds") else null,
                createdAtEpochSeconds = if (obj.has("createdAtEpochSeconds")) obj.getLong("createdAtEpochSeconds") else null,
                activeConnections = if (obj.has("activeConnections")) obj.getInt("activeConnections") else null,
                maxConnections = if (obj.has("maxConnections")) obj.getInt("maxConnections") else null,
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Null gives an empty set, and blank pieces are dropped. Example: "a,,b" gives {a, b}, and ""
     * gives an empty set.
     */
    internal fun parseSelectedIds(raw: String?): Set<String> =
        if (raw == null) emptySet() else raw.split(",").filter { it.isNotBlank() }.toSet()

    /**
     * Nombre legible por defecto cuando no se indica uno:
     *  - M3U   → el host de la URL.
     *  - Xtream → el host sin esquema ni puerto.
     *  - Pegada → un nombre genérico.
     */
    private fun defaultNameFor(source: PlaylistSource): String = when (source) {
        is PlaylistSource.M3u -> runCatching { URI(source.url).host }.getOrNull()
            .orEmpty().ifBlank { "Lista M3U" }
        is PlaylistSource.Xtream -> source.host
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore(":")
            .substringBefore("/")
            .ifBlank { "Xtream Codes" }
        is PlaylistSource.Raw -> "Lista de prueba"
    }

    private fun serializeSavedLists(lists: List<SavedPlaylist>): String {
        val array = JSONArray()
        lists.forEach { list ->
            val obj = JSONObject().apply {
                put("id", list.id)
                put("name", list.name)
                // The "type" field is the discriminator parseSavedLists switches on, and each type
                // stores its own fields.
                when (val s = list.source) {
                    is PlaylistSource.M3u -> { put("type", "m3u"); put("url", s.url) }
                    is PlaylistSource.Xtream -> {
                        put("type", "xtream"); put("host", s.host); put("username", s.username); put("password", s.password)
                    }
                    is PlaylistSource.Raw -> { put("type", "raw"); put("text", s.m3uText) }
                }
            }
            array.put(obj)
        }
        return array.toString()
    }

    /**
     * A JSON error discards all lists, while an entry whose type is unknown is skipped alone
     * through mapNotNull.
     */
    internal fun parseSavedLists(json: String?): List<SavedPlaylist> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).mapNotNull { i ->
                val obj = array.getJSONObject(i)
                val source = when (obj.optString("type")) {
                    "m3u" -> PlaylistSource.M3u(obj.optString("url"))
                    "xtream" -> PlaylistSource.Xtream(obj.optString("host"), obj.optString("username"), obj.optString("password"))
                    "raw" -> PlaylistSource.Raw(obj.optString("text"))
                    else -> null
                } ?: return@mapNotNull null
                // Missing id or name fields read as empty strings.
                SavedPlaylist(obj.optString("id"), obj.optString("name"), source)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
