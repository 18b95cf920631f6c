package br.com.cyrivio.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Um único DataStore por processo, usado por [AppPreferences]. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "cyrivio_prefs")
