package ev.mana.memoro.android.data

/** Result of an ask request. */
sealed interface AskResult {
    data class Ok(val answer: String) : AskResult
    /**
     * Has no message, unlike Failed, so it is matched separately.
     */
    data object InsufficientCredits : AskResult
    data class Failed(val message: String) : AskResult
}
