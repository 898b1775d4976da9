package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.MemoEntity

/** Per-row memo actions grouped into one holder. */
class MemoRowCallbacks(
  val togglePin: (MemoEntity) -> Unit,
  val rename: (MemoEntity) -> Unit,
  val share: (MemoEntity) -> Unit,
  val copyTranscript: (MemoEntity) -> Unit,
  val delete: (MemoEntity) -> Unit,
)
