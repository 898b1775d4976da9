/*
 * Drives the repository's template flow on Robolectric. It waits for the built-in seed and shows
 * that a second seed adds nothing. It then adds one template as a guest and one after sign-up, and
 * edits, toggles and deletes them. The signed-in template is backed by a server recipe, so its
 * edits also appear as recipe versions.
 */
package ev.mana.memoro.android.data

import ev.mana.memoro.android.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Templates: built-ins seeded once; own templates added, edited, deleted and switched to auto. */
@RunWith(RobolectricTestRunner::class)
class TemplatesJobTest {
    @get:Rule val s = StandIns()
    private val repo get() = s.container.repo

    @Test
    fun templatesAreSeededAddedEditedDeletedAndSwitched() = runBlocking {
        val builtIns = repo.templates.first { it.size == MEMORY_TEMPLATE_BUILT_INS.size }
        repo.seedBuiltInTemplates()
        // The keys are unchanged, so calling the seed again does not duplicate the built-ins.
        assertEquals(builtIns.map { it.key }, repo.templates.first().map { it.key })

        repo.addTemplate("Gast", "Fasse zusammen.")
        s.signUp()
        repo.addTemplate("Konto", "Liste Aufgaben.")
        val all = repo.templates.first()
        val guest = all.single { it.name == "Gast" }
        val own = all.single { it.name == "Konto" }
        assertNull(guest.serverRecipeId)
        assertTrue(own.isServerOwned && repo.recipes().any { it.id == own.serverRecipeId })
        // The sort order continues after the built-ins in order of creation: the guest template
        // first, then the account one.
        assertEquals(listOf(4, 5), listOf(guest.sortOrder, own.sortOrder))

        repo.editTemplate(own.id, "Konto 2", "Liste alle Aufgaben.")
        // The edit adds a second version to the server recipe instead of replacing the first.
        assertEquals(2, repo.recipeVersions(own.serverRecipeId!!).size)
        assertEquals("Konto 2", repo.templates.first().single { it.id == own.id }.name)

        repo.setTemplateAuto(guest.id, true)
        repo.deleteTemplate(own.id)
        repo.deleteTemplate(builtIns.first().id)
        val left = repo.templates.first()
        // Built-ins plus guest plus own, minus own and minus one built-in, leaves builtIns.size +
        // 1.
        assertEquals(builtIns.size + 1, left.size)
        assertTrue(left.single { it.id == guest.id }.isAutoEnabled)
    }
}
