/*
 * Models the join flow as a closed set of states, so a when over JoinPhase can be exhaustive; only
 * Failed, Consent and Lobby carry data.
 */
package ev.mana.memoro.android.ui.screens

import ev.mana.memoro.android.data.JoinInfoResponse
import ev.mana.memoro.android.data.SessionTrackInfo

/** The phases of the join flow. */
sealed interface JoinPhase {
    data object Loading : JoinPhase
    data class Failed(val message: String) : JoinPhase
    data class Consent(val info: JoinInfoResponse) : JoinPhase
    data class Lobby(val tracks: List<SessionTrackInfo>) : JoinPhase
    data object Recording : JoinPhase
    data object Processing : JoinPhase
    data object Uploading : JoinPhase
    data object Done : JoinPhase
}
