package ev.mana.memoro.android.data

/** Runs the auto-applied templates for a locally transcribed memo [id]; failures are ignored. */
private suspend fun transcribeLocallyAutoTemplates(
    repository: MemoRepository,
    id: String,
) {
    // The result is discarded, so a failed template run never reaches the caller.
    runCatching { repository.runAutoTemplates(id) }
}
