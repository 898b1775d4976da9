package ev.mana.stt

/**
 * Bekannte lokale Whisper-Modelle + exakte Provenienz.
 *
 * sha256/Größen hier sind die festgelegten Pins der jeweiligen Modelldatei.
 */
enum class SttModel(
    /** Provisionierungs-/Verifikations-ID. */
    val id: String,
    /** Dateiname der Quelldatei (finale GGML-.bin). */
    val fileName: String,
    /** Anzeigename im Setup-Flow. */
    val displayName: String,
    /** Exakte Byte-Größe. */
    val sizeBytes: Long,
    /** Upstream-URL (HuggingFace `ggerganov/whisper.cpp`). */
    val sourceUrl: String,
    /** Exakter SHA-256-Hash der .bin. */
    val sha256: String,
    /** Provenienz-Vermerk. */
    val sourceHint: String,
) {
    /** Kleinster/schnellster Tier — sehr klein (~57 MiB). */
    BASE(
        id = "whisper-base-q5_1",
        fileName = "ggml-base-q5_1.bin",
        displayName = "Whisper Base (lokal)",
        sizeBytes = 59_707_625L,
        sourceUrl = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base-q5_1.bin",
        sha256 = "422f1ae452ade6f30a004d7e5c6a43195e4433bc370bf23fac9cc591f01a8898",
        sourceHint = "ggerganov/whisper.cpp · ggml-base-q5_1.bin (MIT)",
    ),
    /** Standard. */
    SMALL(
        id = "whisper-small-q5_1",
        fileName = "ggml-small-q5_1.bin",
        displayName = "Whisper Small (lokal)",
        sizeBytes = 190_085_487L,
        sourceUrl = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin",
        sha256 = "ae85e4a935d7a567bd102fe55afc16bb595bdb618e11b2fc7591bc08120411bb",
        sourceHint = "ggerganov/whisper.cpp · ggml-small-q5_1.bin (MIT)",
    ),
    /** Large-Qualität — groß (≈574 MB). */
    TURBO_Q5(
        id = "whisper-large-v3-turbo-q5_0",
        fileName = "ggml-large-v3-turbo-q5_0.bin",
        displayName = "Whisper Turbo (lokal, large-Qualität)",
        sizeBytes = 574_041_195L,
        sourceUrl = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-large-v3-turbo-q5_0.bin",
        sha256 = "394221709cd5ad1f40c46e6031ca61bce88931e6e088c188294c6d5a55ffa7e2",
        sourceHint = "ggerganov/whisper.cpp · ggml-large-v3-turbo-q5_0.bin (MIT)",
    ),
    /**
     * Beste Qualität — größter Download (≈874 MB).
     */
    TURBO_Q8(
        id = "whisper-large-v3-turbo-q8_0",
        fileName = "ggml-large-v3-turbo-q8_0.bin",
        displayName = "Whisper Turbo q8 (lokal, beste Qualität)",
        sizeBytes = 874_188_075L,
        sourceUrl = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-large-v3-turbo-q8_0.bin",
        sha256 = "317eb69c11673c9de1e1f0d459b253999804ec71ac4c23c17ecf5fbe24e259a1",
        sourceHint = "ggerganov/whisper.cpp · ggml-large-v3-turbo-q8_0.bin (MIT)",
    );

    /**
     * BASE is not in tiers, but from() still resolves its id. from() compares ids exactly, so a
     * null, unknown or renamed id silently falls back to DEFAULT; changing an entry's id therefore
     * turns any stored selection of it into SMALL. DEFAULT is listed first in tiers.
     */
    companion object {
        /** Standard. */
        val DEFAULT: SttModel = SMALL

        /** Auswählbare Stufen. */
        val tiers: List<SttModel> = listOf(DEFAULT, TURBO_Q5, TURBO_Q8)

        /** Modell zur [id]; unbekannte oder fehlende IDs ergeben [DEFAULT]. */
        fun from(id: String?): SttModel =
            entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
