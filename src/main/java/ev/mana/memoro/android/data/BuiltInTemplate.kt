package ev.mana.memoro.android.data

/** A built-in template: its key, display name and prompt. */
data class BuiltInTemplate(
  val key: String,
  val name: String,
  val prompt: String,
)
