/*
 * Room database for the EPG programme table; getInstance builds it once per process and hands out
 * EpgDao queries.
 */
package com.lorbevan.tv.data.epg.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Base de datos Room de la guía EPG; una sola instancia por proceso ([getInstance]). */
@Database(entities = [EpgProgrammeEntity::class], version = 1, exportSchema = false)
abstract class EpgDatabase : RoomDatabase() {
    abstract fun epgDao(): EpgDao

    companion object {
        /**
         * Volatile makes an instance set inside the lock visible to threads that read it outside.
         */
        @Volatile
        private var instance: EpgDatabase? = null

        fun getInstance(context: Context): EpgDatabase =
            instance ?: synchronized(this) {
                // Checking again under the lock keeps two racing callers from building two
                // databases.
                instance ?: Room.databaseBuilder(context.applicationContext, EpgDatabase::class.java, "epg.db")
                    .build()
                    .also { instance = it }
            }
    }
}
