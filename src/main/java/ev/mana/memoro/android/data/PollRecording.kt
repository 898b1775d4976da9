package ev.mana.memoro.android.data

/** Polls memo [id] with server id [serverId] after a recording was appended to it. */
private suspend fun pollRecording(
    repository: MemoRepository,
    id: String,
    serverId: String,
) {
    // Unlike the template runs, a failing poll is not caught here and reaches the caller.
    repository.poll(id, serverId)
}
