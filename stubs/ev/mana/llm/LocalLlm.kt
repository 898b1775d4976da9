// Stand-in for the maker's ev.mana.llm library: a loaded on-device language model.
package ev.mana.llm

interface LocalLlm {
    /** Answers [userText] under [systemPrompt] with at most about [maxTokens] tokens. */
    suspend fun complete(systemPrompt: String, userText: String, temperature: Double, maxTokens: Int): String

    /** Releases the loaded model. */
    fun close()
}
