// Stand-in for the maker's ev.mana.tokens library: the colour worlds ("Farbwelten") a user can pick,
// each with a seed colour from which the UI derives its colour scheme.
package ev.mana.tokens

/** [seed] is an ARGB colour (0xAARRGGBB), usable as `Color(seed)` in Compose. */
enum class ManaTheme(val id: String, val label: String, val seed: Long) {
    LUME("lume", "Lume", 0xFFE0A526),
    OCEAN("ocean", "Ozean", 0xFF1E6FD9),
    FOREST("forest", "Wald", 0xFF2E7D4F),
    ROSE("rose", "Rose", 0xFFC2185B),
    VIOLET("violet", "Violett", 0xFF7E57C2),
    GRAPHITE("graphite", "Graphit", 0xFF5F6B7A);

    companion object {
        /** Null for an unknown or missing id. */
        fun fromId(id: String?): ManaTheme? = entries.firstOrNull { it.id == id }
    }
}
