package ev.mana.memoro.android.mana

/** A credit entry with its category, name and optional details. */
data class ManaCredit(
    val category: String,
    val name: String,
    val description: String? = null,
    val license: String? = null,
    val url: String? = null,
    val why: String? = null,
)
