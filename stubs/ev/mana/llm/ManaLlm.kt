// Stand-in for the maker's ev.mana.llm library: the LLM entry point that routes a request. Only
// on-device routing exists here, served by the given LocalLlm.
package ev.mana.llm

enum class LlmRouting { ON_DEVICE_ONLY }

data class LlmResult(val text: String)

class ManaLlm(private val local: LocalLlm) {
    suspend fun generate(
        systemPrompt: String,
        userText: String,
        temperature: Double,
        maxTokens: Int,
        routing: LlmRouting,
    ): LlmResult {
        require(maxTokens > 0) { "maxTokens must be positive" }
        val text = when (routing) {
            LlmRouting.ON_DEVICE_ONLY -> local.complete(systemPrompt, userText, temperature, maxTokens)
        }
        return LlmResult(text)
    }
}
