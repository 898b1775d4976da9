package ev.mana.memoro.android.data

import ev.mana.core.net.ManaMultipart
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The small rules the data jobs rest on. */
class RulesTest {
    @Test
    fun pickLocalizedPrefersTheLanguageThenGermanEnglishAndFirst() {
        assertEquals("plain", pickLocalized(JsonPrimitive("plain")))
        val all = buildJsonObject { put("fr", "fr"); put("en", "en"); put("de", "de") }
        assertEquals("en", pickLocalized(all, lang = "en"))
        // There is no Italian entry, so German wins over English and French. Preference runs: the
        // requested language, then de, then en, then the first entry.
        assertEquals("de", pickLocalized(all, lang = "it"))
        assertEquals("en", pickLocalized(buildJsonObject { put("fr", "fr"); put("en", "en") }))
        assertEquals("fr", pickLocalized(buildJsonObject { put("fr", "fr") }))
        assertNull(pickLocalized(JsonNull))
        assertNull(pickLocalized(null))
    }

    @Test
    fun tagsRoundTripAndBadJsonReadsAsNoTags() {
        val tags = listOf(LocalTag("1", "Arbeit"), LocalTag("2", "Idee"))
        assertEquals(tags, decodeTags(encodeTags(tags)))
        assertEquals(emptyList<LocalTag>(), decodeTags("  "))
        assertEquals(emptyList<LocalTag>(), decodeTags("{kaputt"))
        // An entry missing a field yields no tags at all, not a partial list.
        assertEquals(emptyList<LocalTag>(), decodeTags("""[{"id":1}]"""))
    }

    @Test
    fun multipartBodyHasTheFilePartThenTheFieldsThenTheEnd() {
        val body = ManaMultipart.build("B", fileName = "a.wav", fileContentType = "audio/wav", fileBytes = byteArrayOf(0, 1),
            fields = linkedMapOf("duration" to "4", "x" to "ä"))
        val expected = "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.wav\"\r\n" +
            "Content-Type: audio/wav\r\n\r\n\u0000\u0001\r\n" +
            "--B\r\nContent-Disposition: form-data; name=\"duration\"\r\n\r\n4\r\n" +
            "--B\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\nä\r\n--B--\r\n"
        assertEquals(expected, body.toString(Charsets.ISO_8859_1))
    }
}
