// Stand-in for the maker's ev.mana.ui library (persistence helper): one preferences DataStore per
// file for the whole process, as DataStore refuses two active instances on one file.
package ev.mana.ui

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.concurrent.ConcurrentHashMap

private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

/** The DataStore for `datastore/<name>.preferences_pb` in this app's files; the same file always gives the same store. */
internal fun Context.manaPreferences(name: String): DataStore<Preferences> {
    val file = applicationContext.preferencesDataStoreFile(name)
    return stores.computeIfAbsent(file.absolutePath) { PreferenceDataStoreFactory.create(produceFile = { file }) }
}
