/*
 * Runs the repository's memo operations against the servers StandIns starts, using the repository
 * that AppContainer builds. Most tests sign up and create a synced memo first. They then call the
 * repository and read the result back both locally (byId, memos, loadMemories) and from the server
 * through repo.client, so each change is shown to reach both sides. The last test starts signed
 * out, to cover guest memos.
 */
package ev.mana.memoro.android.data

import ev.mana.memoro.android.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

/** The jobs on a synced memo, through the repository as AppContainer builds it, against the stand-in API. */
@RunWith(RobolectricTestRunner::class)
class MemoJobsTest {
    @get:Rule val s = StandIns()
    private val repo get() = s.container.repo

    @Test
    fun pullMergesServerMemosAndRenameAndPinReachTheServer() = runBlocking {
        s.signUp()
        // Uploaded directly through the client, so the local database does not know it; only
        // pullRemote can bring it in, much as a memo from another device would arrive.
        val otherDevice = repo.client.uploadMemo(s.speech(2.0, 0.3 to 1.5), 2, Instant.now().toString(), "selfHostedOnly")
        repo.pullRemote()
        val pulled = repo.memos.first().single()
        assertEquals(otherDevice.memoId, pulled.serverId)

        // The padded title must come back trimmed, both on the server and in displayTitle.
        repo.rename(pulled.id, "  Einkauf ")
        repo.setPinned(pulled.id, true)
        val server = repo.client.listMemos().single()
        assertEquals("Einkauf" to true, server.title to server.isPinned)
        assertEquals("Einkauf", repo.byId(pulled.id)!!.displayTitle)
    }

    @Test
    fun tagsAreAddedCreatedAndRemoved() = runBlocking {
        s.signUp()
        val id = s.syncedMemo()
        val work = repo.client.createTag("Arbeit").toLocal()
        repo.addTag(id, work)
        // The created tag's name is trimmed as well, and tags are listed in the order they were
        // added.
        repo.createAndAddTag(id, " Idee ")
        assertEquals(listOf("Arbeit", "Idee"), repo.byId(id)!!.tags.map { it.name })
        assertEquals(setOf("Arbeit", "Idee"), repo.allTags().map { it.name }.toSet())

        repo.removeTag(id, work.id)
        assertEquals(listOf("Idee"), repo.byId(id)!!.tags.map { it.name })
        // After reloading from the server the removal still holds, so it was not only a local
        // change.
        repo.refreshDetail(id)
        assertEquals(listOf("Idee"), repo.byId(id)!!.tags.map { it.name })
    }

    @Test
    fun paidCallsNeedCreditsWhichOnlyAGrantGives() = runBlocking {
        s.signUp()
        val id = s.syncedMemo()
        val blueprint = repo.blueprints().first()
        // Without credits, all three paid calls return InsufficientCredits instead of throwing.
        assertEquals(AskResult.InsufficientCredits, repo.ask(id, "Wer spricht?"))
        assertEquals(AskResult.InsufficientCredits, repo.translate(id, "Englische"))
        assertEquals(AskResult.InsufficientCredits, repo.applyBlueprint(id, blueprint.id))

        // Three credits cover the three calls below; the fourth ask then fails again, showing the
        // grant is used up.
        s.servers.backend.grantCredits("anna@example.org", 3)
        assertTrue((repo.ask(id, "Wer spricht?") as AskResult.Ok).answer.isNotBlank())
        assertTrue((repo.translate(id, "Englische") as AskResult.Ok).answer.isNotBlank())
        assertTrue(repo.applyBlueprint(id, blueprint.id) is AskResult.Ok)
        assertEquals(AskResult.InsufficientCredits, repo.ask(id, "Noch eine?"))
    }

    @Test
    fun findReplaceCountsAndRefreshesTheTranscript() = runBlocking {
        s.signUp()
        val id = s.syncedMemo()
        val before = repo.byId(id)!!.transcript!!
        // Takes the first word longer than three characters and counts its literal, case-sensitive
        // matches, which include matches inside longer words; findReplace must report that same
        // count.
        val word = before.split(Regex("\\W+")).first { it.length > 3 }
        val count = Regex.escape(word).toRegex().findAll(before).count()
        assertEquals(count, repo.findReplace(id, word, "XYZ", caseSensitive = true))
        assertFalse(repo.byId(id)!!.transcript!!.contains(word))
    }

    @Test
    fun memoriesAreEditedAndDeletedAndSpeakersRenamedAndMerged() = runBlocking {
        s.signUp()
        val id = s.syncedMemo()
        val first = repo.loadMemories(id).first()
        // Title and content are padded, and the check below expects them trimmed.
        repo.editMemory(id, first.id, " Neu ", " Inhalt ")
        assertEquals("Neu" to "Inhalt", repo.loadMemories(id).first { it.id == first.id }.let { it.title to it.content })
        repo.deleteMemory(id, first.id)
        assertTrue(repo.loadMemories(id).none { it.id == first.id })

        // The two voiced spans that syncedMemo records come back as the two speakers S1 and S2.
        assertEquals(listOf("S1", "S2"), repo.speakers(id).map { it.sid })
        repo.setSpeakerLabels(id, mapOf("S1" to "Anna"))
        assertEquals(SpeakerInfo("S1", "Anna"), repo.speakers(id).first())
        // Merging S2 into S1 leaves only S1.
        repo.mergeSpeakers(id, listOf("S2"), "S1")
        assertEquals(listOf("S1"), repo.speakers(id).map { it.sid })
    }

    @Test
    fun recipesAreSubscribedAsTemplatesAndRunAndStatisticsCount() = runBlocking {
        s.signUp()
        val id = s.syncedMemo()
        val recipe = repo.templateCatalog().first()
        assertTrue(repo.recipeVersions(recipe.id).isNotEmpty())
        assertTrue(repo.subscribeRecipeAsTemplate(recipe.id))
        assertTrue(repo.templates.first().any { it.serverRecipeId == recipe.id && it.key == "recipe:${recipe.id}" })
        // A subscribed recipe leaves the catalog but stays listed among recipes.
        assertTrue(repo.templateCatalog().none { it.id == recipe.id })
        assertTrue(repo.recipes().any { it.id == recipe.id })

        assertEquals(AskResult.InsufficientCredits, repo.runRecipe(id, recipe.id))
        s.servers.backend.grantCredits("anna@example.org", 1)
        assertTrue(repo.runRecipe(id, recipe.id) is AskResult.Ok)
        // The statistics count the one synced memo.
        assertEquals(1, repo.statistics()!!.memoCount)
    }

    @Test
    fun guestMemosMigrateAfterSignInOrStayLocal() = runBlocking {
        // Recorded signed out; tryUpload leaves both memos local-only, as the count of two shows.
        val a = repo.saveRecording(s.speech(1.0, 0.2 to 0.8), 1)
        val b = repo.saveRecording(s.speech(1.0, 0.2 to 0.8), 1)
        repo.tryUpload(a)
        assertEquals(2, repo.localOnlyCount())

        s.signUp()
        repo.syncPending()
        assertEquals(listOf("done", "done"), listOf(repo.byId(a)!!.status, repo.byId(b)!!.status))
        assertEquals(0, repo.localOnlyCount())

        val kept = repo.saveRecording(s.speech(1.0, 0.2 to 0.8), 1)
        // After keepLocal, a later syncPending uploads nothing, and the memo keeps no serverId.
        repo.keepLocal()
        repo.syncPending()
        assertTrue(repo.byId(kept)!!.let { it.isLocalOnly && it.serverId == null })
    }
}
