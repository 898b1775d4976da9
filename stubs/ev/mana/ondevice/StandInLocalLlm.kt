// Stand-in for the maker's ev.mana.ondevice library: the MediaPipe LLM engine behind LocalLlm. It runs
// no model. Its answer is computed from the given text: a prompt asking for a title gets the first
// words of the transcript's most content-bearing sentence; any other prompt gets bullet points of the
// most content-bearing sentences, those sharing words with the prompt first. It only answers while
// its model file exists.
package ev.mana.ondevice

import ev.mana.llm.LocalLlm
import ev.mana.llm.LocalLlmModel
import java.io.File

internal class StandInLocalLlm(private val model: LocalLlmModel, private val file: File) : LocalLlm {
    @Volatile
    private var closed = false

    override suspend fun complete(systemPrompt: String, userText: String, temperature: Double, maxTokens: Int): String {
        check(!closed) { "On-Device-Modell ist geschlossen." }
        check(file.isFile && file.length() > 0) { "On-Device-Modell fehlt: ${file.absolutePath}" }
        // Input past the context window is dropped (about four characters per token).
        val sentences = sentences(userText.take(model.contextTokens * 4))
        if (sentences.isEmpty()) return ""
        val freq = sentences.flatMap { contentWords(it) }.groupingBy { it }.eachCount()
        val score = { s: String -> contentWords(s).toSet().sumOf { freq.getValue(it) } }
        val answer = if (asksForTitle(systemPrompt)) {
            title(sentences.maxBy(score), titleWordLimit(systemPrompt))
        } else {
            val promptWords = contentWords(systemPrompt).toSet()
            val count = ((sentences.size + 2) / 3).coerceIn(1, 5)
            sentences.withIndex()
                .sortedWith(
                    compareByDescending<IndexedValue<String>> { (_, s) -> contentWords(s).count { it in promptWords } }
                        .thenByDescending { (_, s) -> score(s) },
                )
                .take(count)
                .sortedBy { it.index }
                .joinToString("\n") { "- " + it.value }
        }
        return limitTokens(answer, maxTokens)
    }

    override fun close() {
        closed = true
    }

    private fun sentences(text: String): List<String> =
        text.split(SENTENCE_END).map { it.trim() }.filter { s -> s.any { it.isLetter() } }

    private fun contentWords(text: String): List<String> =
        WORD.findAll(text.lowercase()).map { it.value }
            .filter { it.length >= 4 && it !in STOP_WORDS && !it.all(Char::isDigit) }.toList()

    private fun asksForTitle(prompt: String): Boolean {
        val p = prompt.lowercase()
        return TITLE_WORDS.any { it in p } && LIST_WORDS.none { it in p }
    }

    /** "höchstens sechs Wörter" / "at most 5 words" in the prompt; 6 otherwise. */
    private fun titleWordLimit(prompt: String): Int {
        val m = WORD_LIMIT.find(prompt.lowercase()) ?: return 6
        val n = m.groupValues[1]
        return (n.toIntOrNull() ?: NUMBER_WORDS.indexOf(n) % 11).coerceIn(1, 12)
    }

    private fun title(sentence: String, words: Int): String {
        val title = sentence.replace(PARENTHETICAL, " ").split(Regex("\\s+"))
            .map { w -> w.trim { !it.isLetterOrDigit() } }.filter { it.isNotEmpty() }
            .take(words).joinToString(" ")
        return title.replaceFirstChar { it.uppercaseChar() }
    }

    /** Cuts [text] after [maxTokens] words, counting a word as one token, and keeps line breaks. */
    private fun limitTokens(text: String, maxTokens: Int): String {
        var left = maxTokens
        val lines = mutableListOf<String>()
        for (line in text.lines()) {
            if (left <= 0) break
            val words = line.split(' ').filter { it.isNotEmpty() }
            lines += words.take(left).joinToString(" ")
            left -= words.size
        }
        return lines.joinToString("\n")
    }

    private companion object {
        val SENTENCE_END = Regex("(?<=[.!?…])\\s+|\\n+")
        val WORD = Regex("[\\p{L}\\p{N}]+(?:[-'’][\\p{L}\\p{N}]+)*")
        val PARENTHETICAL = Regex("\\([^)]*\\)")
        val TITLE_WORDS = listOf("titel", "title", "überschrift", "headline")
        val LIST_WORDS = listOf("zusammenfassung", "summary", "stichpunkt", "liste", "bullet", "aufzählung")
        val NUMBER_WORDS = listOf(
            "null", "eins", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun", "zehn",
            "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
        )
        val WORD_LIMIT = Regex("\\b(\\d+|${NUMBER_WORDS.joinToString("|")})\\s+(?:wörter|worte|words)")
        val STOP_WORDS = setOf(
            "aber", "alle", "also", "auch", "bitte", "dann", "dass", "denn", "diese", "dieser", "dieses", "doch",
            "eine", "einem", "einen", "einer", "eines", "etwas", "habe", "haben", "hatte", "immer", "jetzt",
            "kann", "keine", "mehr", "mich", "nach", "nicht", "noch", "oder", "schon", "sehr", "sein", "sind",
            "soll", "unser", "viel", "weil", "wenn", "werden", "wieder", "wird", "wollen", "wurde", "über",
            "about", "also", "been", "from", "have", "into", "just", "like", "some", "than", "that", "their",
            "then", "there", "they", "this", "very", "were", "what", "when", "will", "with", "would", "your",
        )
    }
}
