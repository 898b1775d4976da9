package ev.mana.memoro.android.data

// ── Recording state machine ─────────────────────────────────────

enum class RecStatus { IDLE, RECORDING, PAUSED }
