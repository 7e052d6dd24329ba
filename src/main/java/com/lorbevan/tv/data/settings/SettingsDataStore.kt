package com.lorbevan.tv.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Almacén de preferencias único de la app, leído y editado por [SettingsRepository]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
