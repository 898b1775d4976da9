/*
 * Maps stored wire strings to display modes with German labels.
 */
package ev.mana.memoro.android.data

/** App appearance. */
enum class Appearance(val wire: String, val label: String) {
    SYSTEM("system", "System"),
    LIGHT("light", "Hell"),
    DARK("dark", "Dunkel");

    companion object {
        /**
         * Unknown or null values fall back to SYSTEM.
         */
        fun from(value: String?): Appearance = entries.firstOrNull { it.wire == value } ?: SYSTEM
    }
}
