/*
 * Wraps the settings DataStore with typed keys, exposing most settings three ways: a Flow mapped
 * from every stored snapshot, a suspend getter that reads only the first snapshot, and a suspend
 * setter that writes inside edit. Enum-like values are stored as strings (id or wire) and turned
 * back into values by their from or fromId helpers. Boolean flags read as false until their setter
 * marks them true, and nothing here clears them.
 */
package ev.mana.memoro.android.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import ev.mana.llm.LocalLlmModel
import ev.mana.stt.SttModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Every key lives in the one shared store, so a write from any setter reaches all the Flows below.
 */
class SettingsStore(private val context: Context) {
    private val appearanceKey = stringPreferencesKey("appearance")
    private val transcriptionKey = stringPreferencesKey("transcription_preference")
    private val sttModelKey = stringPreferencesKey("stt_model")
    private val llmModelKey = stringPreferencesKey("llm_model")
    // Set once the guest migration prompt has been shown.
    private val guestMigrationShownKey = booleanPreferencesKey("guest_migration_shown")

    /**
     * Maps the whole data Flow, so it emits again on any store change, even one to an unrelated
     * key.
     */
    val appearance: Flow<Appearance> = context.settingsDataStore.data.map { prefs ->
        Appearance.from(prefs[appearanceKey])
    }

    val transcriptionPreference: Flow<TranscriptionPreference> = context.settingsDataStore.data.map { prefs ->
        TranscriptionPreference.from(prefs[transcriptionKey])
    }

    /**
     * Current on-device speech-to-text model, persisted by id.
     */
    val sttModel: Flow<SttModel> = context.settingsDataStore.data.map { prefs ->
        SttModel.from(prefs[sttModelKey])
    }

    /**
     * Current on-device LLM model. Persisted by id; defaults to
     * [LocalLlmModel.QWEN25_0_5B] when unset or unknown.
     */
    val llmModel: Flow<LocalLlmModel> = context.settingsDataStore.data.map { prefs ->
        LocalLlmModel.fromId(prefs[llmModelKey] ?: "") ?: LocalLlmModel.QWEN25_0_5B
    }

    /**
     * First-run onboarding flag. `false` until [setOnboardingShown] is called.
     */
    private val onboardingShownKey = booleanPreferencesKey("onboarding_shown")
    /**
     * A missing key reads as false.
     */
    val onboardingShown: Flow<Boolean> = context.settingsDataStore.data.map { prefs ->
        prefs[onboardingShownKey] ?: false
    }

    suspend fun setOnboardingShown() {
        context.settingsDataStore.edit { prefs -> prefs[onboardingShownKey] = true }
    }

    /**
     * Reads one snapshot and returns rather than observing; it parses the same way as
     * transcriptionPreference, so both give the same answer.
     */
    suspend fun currentTranscriptionPreference(): TranscriptionPreference {
        return context.settingsDataStore.data.first().let { prefs ->
            TranscriptionPreference.from(prefs[transcriptionKey])
        }
    }

    suspend fun currentSttModel(): SttModel = context.settingsDataStore.data.first().let { prefs ->
        SttModel.from(prefs[sttModelKey])
    }

    /**
     * Stores the model's id, which sttModel and currentSttModel read back through SttModel.from.
     */
    suspend fun setSttModel(value: SttModel) {
        context.settingsDataStore.edit { prefs -> prefs[sttModelKey] = value.id }
    }

    /**
     * Uses the same fallback as llmModel, so a missing or unrecognised id also yields QWEN25_0_5B.
     */
    suspend fun currentLlmModel(): LocalLlmModel =
        context.settingsDataStore.data.first().let { prefs ->
            LocalLlmModel.fromId(prefs[llmModelKey] ?: "") ?: LocalLlmModel.QWEN25_0_5B
        }

    suspend fun setLlmModel(value: LocalLlmModel) {
        context.settingsDataStore.edit { prefs -> prefs[llmModelKey] = value.id }
    }

    /**
     * Writes the wire string that Appearance.from parses back when appearance is read.
     */
    suspend fun setAppearance(value: Appearance) {
        context.settingsDataStore.edit { prefs -> prefs[appearanceKey] = value.wire }
    }

    suspend fun setTranscriptionPreference(value: TranscriptionPreference) {
        context.settingsDataStore.edit { prefs -> prefs[transcriptionKey] = value.wire }
    }

    /**
     * A one-shot read that is false until setGuestMigrationShown has run.
     */
    suspend fun guestMigrationShown(): Boolean {
        return context.settingsDataStore.data.first()[guestMigrationShownKey] ?: false
    }

    /**
     * Calling it again keeps the flag true.
     */
    suspend fun setGuestMigrationShown() {
        context.settingsDataStore.edit { prefs -> prefs[guestMigrationShownKey] = true }
    }
}
