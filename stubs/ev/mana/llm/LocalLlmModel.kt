// Stand-in for the maker's ev.mana.llm library: the on-device LLM models the app offers
// (MediaPipe .task bundles from litert-community on Hugging Face).
package ev.mana.llm

enum class LocalLlmModel(
    /** Persisted id. */
    val id: String,
    val displayName: String,
    /** File name of the model bundle on disk and upstream. */
    val fileName: String,
    /** KV-cache size the bundle was built with. */
    val contextTokens: Int,
    val approxBytes: Long,
    /** Direct download URL, null when the model cannot be fetched directly. */
    val directUrl: String?,
) {
    QWEN25_0_5B(
        id = "qwen2.5-0.5b-instruct",
        displayName = "Qwen 2.5 0.5B",
        fileName = "Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task",
        contextTokens = 1280,
        approxBytes = 546_660_344L,
        directUrl = "https://huggingface.co/litert-community/Qwen2.5-0.5B-Instruct/resolve/main/" +
            "Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task",
    ),
    QWEN25_1_5B(
        id = "qwen2.5-1.5b-instruct",
        displayName = "Qwen 2.5 1.5B",
        fileName = "Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv4096.task",
        contextTokens = 4096,
        approxBytes = 1_600_000_000L,
        directUrl = "https://huggingface.co/litert-community/Qwen2.5-1.5B-Instruct/resolve/main/" +
            "Qwen2.5-1.5B-Instruct_multi-prefill-seq_q8_ekv4096.task",
    ),
    PHI4_MINI(
        id = "phi-4-mini-instruct",
        displayName = "Phi-4 mini",
        fileName = "Phi-4-mini-instruct_multi-prefill-seq_q8_ekv4096.task",
        contextTokens = 4096,
        approxBytes = 3_910_000_000L,
        directUrl = "https://huggingface.co/litert-community/Phi-4-mini-instruct/resolve/main/" +
            "Phi-4-mini-instruct_multi-prefill-seq_q8_ekv4096.task",
    );

    companion object {
        fun fromId(id: String): LocalLlmModel? = entries.firstOrNull { it.id == id }
    }
}
