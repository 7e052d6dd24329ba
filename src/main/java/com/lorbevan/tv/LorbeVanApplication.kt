/*
 * Creates the settings, pairing, playlist and EPG repositories once, when the process starts, and
 * exposes them as properties only this class can assign. The playlist repository is built on the
 * settings repository, and the EPG repository on the DAO from EpgDatabase.getInstance. Coil asks
 * this class for its image loader, which fetches network images through OkHttp.
 */
package com.lorbevan.tv

import android.app.Application
import android.content.Context
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.lorbevan.tv.data.epg.EpgRepository
import com.lorbevan.tv.data.epg.db.EpgDatabase
import com.lorbevan.tv.data.pairing.PairingRepository
import com.lorbevan.tv.data.pairing.RealPairingRepository
import com.lorbevan.tv.data.playlist.PlaylistRepository
import com.lorbevan.tv.data.playlist.PlaylistRepositoryImpl
import com.lorbevan.tv.data.settings.SettingsRepository

/**
 * Holds the app-wide repositories and supplies Coil's singleton image loader.
 */
class LorbeVanApplication : Application(), SingletonImageLoader.Factory {

    /**
     * Set only in onCreate; reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var settingsRepository: SettingsRepository
        private set
    lateinit var pairingRepository: PairingRepository
        private set
    lateinit var playlistRepository: PlaylistRepository
        private set
    lateinit var epgRepository: EpgRepository
        private set

    override fun onCreate() {
        super.onCreate()
        settingsRepository = SettingsRepository(this)
        pairingRepository = RealPairingRepository(this)
        // Needs settingsRepository, so it must stay after the assignment above.
        playlistRepository = PlaylistRepositoryImpl(settingsRepository)
        epgRepository = EpgRepository(EpgDatabase.getInstance(this).epgDao())
    }

    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components(ComponentRegistry.Builder().add(OkHttpNetworkFetcherFactory()).build())
            .build()
}
