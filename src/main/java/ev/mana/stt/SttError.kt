package ev.mana.stt

/**
 * Einheitlicher Fehler der Spracherkennung.
 */
class SttError(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
