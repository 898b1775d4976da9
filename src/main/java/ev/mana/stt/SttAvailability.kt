package ev.mana.stt

/**
 * Verfügbarkeits-Status der lokalen Spracherkennung.
 *
 * [Unavailable] trägt einen menschenlesbaren Grund.
 */
sealed interface SttAvailability {
    /** Lokale Erkennung ist einsatzbereit. */
    data object Available : SttAvailability

    /** Das Modell muss zuerst heruntergeladen werden. */
    data class RequiresDownload(val model: SttModel) : SttAvailability

    /**
     * Gerät/Laufzeit kann die lokale Erkennung derzeit nicht leisten.
     * @param reason menschenlesbarer Grund.
     */
    data class Unavailable(val reason: String) : SttAvailability

    /** Convenience für UI-Switches. */
    val isReady: Boolean get() = this is Available
}
