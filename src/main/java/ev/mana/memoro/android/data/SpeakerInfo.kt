package ev.mana.memoro.android.data

/** A speaker of a memo: its transcript id [sid] and the label shown for it (empty when unnamed). */
data class SpeakerInfo(val sid: String, val label: String)
