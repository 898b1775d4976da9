/*
 * Declares the app's single Preferences DataStore, named memoro-settings, as a Context extension
 * through the preferencesDataStore delegate.
 */
package ev.mana.memoro.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "memoro-settings")
