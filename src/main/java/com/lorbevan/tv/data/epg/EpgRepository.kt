package com.lorbevan.tv.data.epg

import com.lorbevan.tv.data.epg.db.EpgDao
import com.lorbevan.tv.data.epg.db.EpgProgrammeEntity
import com.lorbevan.tv.data.epg.db.toDomain
import com.lorbevan.tv.data.epg.db.toEntity
import com.lorbevan.tv.data.settings.EpgSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.InputStream
import java.io.PushbackInputStream
import java.util.zip.GZIPInputStream

/**
 * In milliseconds, 6h is 21,600,000 and 3d is 259,200,000.
 */
private const val WINDOW_BEFORE_MILLIS = 6 * 60 * 60 * 1000L   // 6h behind now
private const val WINDOW_AFTER_MILLIS = 3 * 24 * 60 * 60 * 1000L  // 3d ahead
private const val BATCH_SIZE = 500

class EpgRepository(
    private val dao: EpgDao,
    private val client: OkHttpClient = OkHttpClient(),
) {

    /**
     * Downloads, parses and stores programmes for the given sources under a single new
     * import batch, then deletes older batches if anything was imported. If nothing was
     * imported, this batch is deleted instead, leaving previous guide data untouched.
     */
    suspend fun importAll(
        sources: List<EpgSource>,
        wantedChannelIds: Set<String>,
        onProgress: (importedProgrammes: Int) -> Unit,
    ): EpgImportResult = withContext(Dispatchers.IO) {
        val batchId = System.currentTimeMillis()
        val now = batchId
        // Keep programmes from 6 hours ago up to 3 days ahead.
        val windowEnd = now + WINDOW_AFTER_MILLIS
        val windowStart = now - WINDOW_BEFORE_MILLIS

        var importedCount = 0
        for (source in sources) {
            // Any exception from one source is swallowed here, so the loop moves on to the next
            // source. Rows that source already inserted stay in this batch and count toward
            // importedCount.
            runCatching {
                val request = Request.Builder().url(source.url).build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    response.body.byteStream().use { rawStream ->
                        val batch = ArrayList<EpgProgrammeEntity>(BATCH_SIZE)
                        gunzipIfNeeded(rawStream).use { parseStream ->
                            XmlTvParser.parse(parseStream, wantedChannelIds, windowStart, windowEnd) { programme ->
                                batch.add(programme.toEntity(batchId))
                                if (batch.size >= BATCH_SIZE) {
                                    // A copy is inserted because the list is cleared and refilled
                                    // right after. Flushing every 500 rows keeps memory bounded on
                                    // large feeds.
                                    dao.insertBatch(batch.toList())
                                    importedCount += batch.size
                                    batch.clear()
                                    onProgress(importedCount)
                                }
                            }
                        }
                        if (batch.isNotEmpty()) {
                            dao.insertBatch(batch)
                            importedCount += batch.size
                            onProgress(importedCount)
                        }
                    }
                }
            }
        }

        // Success is judged by rows stored, not by HTTP status, so a feed with nothing in the
        // window counts as failed.
        val anySucceeded = importedCount > 0
        if (anySucceeded) {
            // Old batches are removed only after the new rows are in, so the guide never goes
            // empty mid-import.
            dao.deleteOtherBatches(batchId)
        } else {
            dao.deleteBatch(batchId)
        }
        EpgImportResult(
            success = anySucceeded,
            importedCount = importedCount,
            batchId = batchId,
            windowStartMillis = windowStart,
            windowEndMillis = windowEnd,
        )
    }

    suspend fun channelIdsWithData(batchId: Long, windowStart: Long, windowEnd: Long): Set<String> =
        withContext(Dispatchers.IO) {
            // Results are limited to one batch, so callers pass the batchId returned by
            // importAll.
            dao.channelIdsWithData(batchId, windowStart, windowEnd).toSet()
        }

    suspend fun programmesForChannel(
        batchId: Long,
        channelId: String,
        windowStart: Long,
        windowEnd: Long,
    ): List<EpgProgramme> = withContext(Dispatchers.IO) {
        dao.programmesForChannel(batchId, channelId, windowStart, windowEnd).map { it.toDomain() }
    }

    /**
     * Peeks at the gzip magic bytes (0x1f 0x8b) and wraps the stream in a
     * [GZIPInputStream] when they are present.
     */
    private fun gunzipIfNeeded(raw: InputStream): InputStream {
        val pushback = PushbackInputStream(raw, 2)
        val magic = ByteArray(2)
        // On a short or empty stream, read can return 1 or -1, so only the bytes actually read are
        // pushed back.
        val read = pushback.read(magic)
        if (read > 0) pushback.unread(magic, 0, read)
        val isGzip = read == 2 && magic[0] == 0x1f.toByte() && magic[1] == 0x8b.toByte()
        return if (isGzip) GZIPInputStream(pushback) else pushback
    }
}
