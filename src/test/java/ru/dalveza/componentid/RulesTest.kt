/*
 * Checks rules that need neither a server nor a screen. LocalSearchStore keeps records in shared
 * preferences as one JSON list, newest first, moving a record from pending to done or error.
 * IdentificationRepository answers locally with results, follow-up questions and a photo request.
 * MarkingNormalizer maps lookalike characters and drops separators.
 */
package ru.dalveza.componentid

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dalveza.componentid.data.IdentificationRepository
import ru.dalveza.componentid.data.LocalSearchStore
import ru.dalveza.componentid.data.model.FollowUpQuestion
import ru.dalveza.componentid.data.model.IdentificationRequest
import ru.dalveza.componentid.data.model.IdentificationResult
import ru.dalveza.componentid.data.model.PhotoView
import ru.dalveza.componentid.util.MarkingNormalizer

/** The rules that need no server and no screen. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * A pending SOIC/SOP record with 8 pins and one size given; only the marking varies between
     * tests.
     */
    private fun pending(marking: String) =
        LocalSearchStore.savePending(app, marking, "SOIC/SOP", 8, "4.9", "", "", "", "")

    @Test
    fun localSearchGoesFromPendingToDoneWithResults() {
        val id = pending("LM358")
        assertEquals("pending", LocalSearchStore.get(app, id)!!.status)
        // lastId returns the id of the record saved most recently.
        assertEquals(id, LocalSearchStore.lastId(app))

        LocalSearchStore.complete(app, id, listOf(IdentificationResult("LM358", "ОУ", 0.9, "SOIC-8", source = "search")))
        val rec = LocalSearchStore.get(app, id)!!
        assertEquals("done" to 1, rec.status to rec.resultCount)
        assertEquals("SOIC-8", LocalSearchStore.results(rec).single().packageType)

        // A done record can be completed again; "cancelled" turns it into an error with that text.
        LocalSearchStore.complete(app, id, emptyList(), "cancelled")
        assertEquals("error" to "cancelled", LocalSearchStore.get(app, id)!!.let { it.status to it.error })
    }

    @Test
    fun unknownIdChangesNothing() {
        val id = pending("NE555")
        val before = LocalSearchStore.list(app)
        // Both calls with an unknown id leave the whole list as it was.
        LocalSearchStore.updateForm(app, "nope", "X", "", null, "", "", "", "", "")
        LocalSearchStore.complete(app, "nope", emptyList())
        assertEquals(before, LocalSearchStore.list(app))
        assertEquals("NE555", LocalSearchStore.get(app, id)!!.marking)
    }

    @Test
    fun keepsTheNewestHundred() {
        // After 101 saves only 100 remain: the newest comes first and the oldest is gone.
        val ids = (0..100).map { pending("M$it") }
        val list = LocalSearchStore.list(app)
        assertEquals(100, list.size)
        assertEquals("M100", list.first().marking)
        assertNull(LocalSearchStore.get(app, ids.first()))
    }

    @Test
    fun corruptJsonReadsAsEmptyAndIsReplaced() {
        // Writes broken JSON straight under the key the store reads. The store then reads it as
        // empty, and the next save replaces it.
        app.getSharedPreferences("chipid_searches", Context.MODE_PRIVATE).edit().putString("list", "{broken").commit()
        assertTrue(LocalSearchStore.list(app).isEmpty())
        val id = pending("TL072")
        assertEquals(listOf(id), LocalSearchStore.list(app).map { it.id })
        // A record whose resultsJson is broken yields no results instead of throwing.
        assertTrue(LocalSearchStore.results(LocalSearchStore.get(app, id)!!.copy(resultsJson = "[{")).isEmpty())
    }

    private fun identify(r: IdentificationRequest) = runBlocking { IdentificationRepository().identify(r) }

    @Test
    fun bgaPhotographedFromTopAsksForAnotherPhotoOnly() {
        // BGA seen from the top gives no results, only a photo request and one question.
        val resp = identify(IdentificationRequest(photoView = PhotoView.TOP, packageType = "BGA", marking = "XC6SLX9"))
        assertTrue(resp.results.isEmpty())
        assertTrue(resp.requiresPhoto)
        assertEquals("bga_needs_removal", resp.followUpQuestions.single().code)
        // Leadless without leads from the top counts as BGA too; from the side it goes on.
        assertTrue(identify(IdentificationRequest(photoView = PhotoView.TOP, packageNode = "leadless", hasLeads = false)).requiresPhoto)
        assertEquals(1, identify(IdentificationRequest(photoView = PhotoView.SIDE, packageType = "BGA")).results.size)
    }

    @Test
    fun typedMarkingComesBeforePackageCandidates() {
        // The typed marking is trimmed and kept as typed, with confidence 0.60, before the package
        // candidates at 0.40. Its description names the normalized NE555.
        val resp = identify(IdentificationRequest(marking = " NE5S5 ", packageType = "DIP/PDIP", pinCount = 8, sizeLmm = 9.8))
        assertEquals(listOf("NE5S5", "Кандидаты по корпусу DIP/PDIP"), resp.results.map { it.name })
        assertEquals(listOf(0.60, 0.40), resp.results.map { it.confidence })
        assertTrue(resp.results[0].description.contains("NE555"))
        assertTrue(resp.results[1].description.contains("с 8 выводами"))
        // A size was given, so only the pin question is asked.
        assertEquals(listOf("pin_8_gnd"), resp.followUpQuestions.map { it.code })
        assertEquals(false, resp.requiresPhoto)
    }

    @Test
    fun nothingKnownAsksForSizeAndAPhoto() {
        // A pin count of 0 counts as unknown, so the only question asked is a number, along with a
        // photo request.
        val resp = identify(IdentificationRequest(pinCount = 0))
        assertTrue(resp.results.isEmpty())
        assertTrue(resp.requiresPhoto)
        assertEquals(listOf(FollowUpQuestion.Kind.NUMBER), resp.followUpQuestions.map { it.kind })
    }

    @Test
    fun markingNormalizerMapsLookalikesThenDropsSeparators() {
        // Lookalike letters map to digits, for example s to 5, l and | to 1, and b, B, g to 6, 8,
        // 9. Spaces, dashes and underscores are then removed, and blank input gives "".
        assertEquals("5012", MarkingNormalizer.normalize("s0-1 2"))
        assertEquals("1M358", MarkingNormalizer.normalize("lm3 5_8"))
        assertEquals("1", MarkingNormalizer.normalize("|"))
        assertEquals("689", MarkingNormalizer.normalize("bBg"))
        assertEquals("", MarkingNormalizer.normalize("  "))
        // No hint for "ne-555", which differs only in case and a dash; "NE5S5" gets one.
        assertNull(MarkingNormalizer.ambiguityHint("ne-555"))
        assertEquals("Нормализовано: NE555", MarkingNormalizer.ambiguityHint("NE5S5"))
    }
}
