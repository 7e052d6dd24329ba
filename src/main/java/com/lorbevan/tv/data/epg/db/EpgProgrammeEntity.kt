package com.lorbevan.tv.data.epg.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.lorbevan.tv.data.epg.EpgProgramme

/** Fila de la tabla de programas: los campos de [EpgProgramme] más el lote de importación. */
@Entity(tableName = "epg_programmes", indices = [Index(value = ["batchId", "channelId"])])
data class EpgProgrammeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val batchId: Long,
    val channelId: String,
    val title: String,
    val description: String?,
    val startMillis: Long,
    val stopMillis: Long,
)

/**
 * The id stays 0, so autoGenerate gives each insert a new key; one programme imported in two
 * batches becomes two rows.
 */
fun EpgProgramme.toEntity(batchId: Long): EpgProgrammeEntity =
    EpgProgrammeEntity(
        batchId = batchId,
        channelId = channelId,
        title = title,
        description = description,
        startMillis = startMillis,
        stopMillis = stopMillis,
    )

fun EpgProgrammeEntity.toDomain(): EpgProgramme =
    EpgProgramme(
        channelId = channelId,
        title = title,
        description = description,
        startMillis = startMillis,
        stopMillis = stopMillis,
    )
