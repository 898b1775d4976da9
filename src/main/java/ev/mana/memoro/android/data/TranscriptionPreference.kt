package ev.mana.memoro.android.data

/**
 * label and note are German user-facing text. wire is what from() matches, so changing a wire
 * string turns previously stored values into SELF_HOSTED.
 */
enum class TranscriptionPreference(val wire: String, val label: String, val note: String) {
    /**
     * The default choice: from() never returns null.
     */
    SELF_HOSTED(
        wire = "selfHostedOnly",
        label = "Nur self-hosted",
        note = "Audio bleibt auf der Vereins-GPU (mana-stt). Empfohlen.",
    ),
    CLOUD_ALLOWED(
        wire = "cloudAllowed",
        label = "Cloud erlaubt",
        note = "Bei Ausfall darf ein externer Anbieter einspringen.",
    ),
    CLOUD_PREFERRED(
        wire = "cloudPreferred",
        label = "Cloud bevorzugt",
        note = "Schneller, sendet Audio aber an externe Anbieter.",
    ),

    /** Privacy mode: transcribe on-device with a local Whisper model, so the
     *  audio stays on the phone. */
    ON_DEVICE(
        wire = "onDevice",
        label = "Lokal (Whisper)",
        note = "Transkription läuft auf dem Gerät, Audio bleibt lokal. Kein Sync auf andere Geräte.",
    );

    val isOnDevice: Boolean get() = this == ON_DEVICE

    companion object {
        /** Maps a wire value back to its preference; unknown or null values fall back to [SELF_HOSTED]. */
        fun from(value: String?): TranscriptionPreference =
            entries.firstOrNull { it.wire == value } ?: SELF_HOSTED
    }
}
