package com.lorbevan.tv.data.epg.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/** Accesos a la tabla de programas que hace EpgRepository; todo filtra por lote. */
@Dao
interface EpgDao {
    @Insert
    suspend fun insertBatch(programmes: List<EpgProgrammeEntity>)

    @Query("DELETE FROM epg_programmes WHERE batchId != :batchId")
    suspend fun deleteOtherBatches(batchId: Long)

    @Query("DELETE FROM epg_programmes WHERE batchId = :batchId")
    suspend fun deleteBatch(batchId: Long)

    /** Canales con algún programa del lote que se solapa con [windowStart, windowEnd). */
    @Query(
        "SELECT DISTINCT channelId FROM epg_programmes " +
            "WHERE batchId = :batchId AND startMillis < :windowEnd AND stopMillis > :windowStart",
    )
    suspend fun channelIdsWithData(batchId: Long, windowStart: Long, windowEnd: Long): List<String>

    /** Programas del canal en el lote y la ventana, ordenados por inicio. */
    @Query(
        "SELECT * FROM epg_programmes WHERE batchId = :batchId AND channelId = :channelId " +
            "AND startMillis < :windowEnd AND stopMillis > :windowStart ORDER BY startMillis",
    )
    suspend fun programmesForChannel(
        batchId: Long,
        channelId: String,
        windowStart: Long,
        windowEnd: Long,
    ): List<EpgProgrammeEntity>
}
