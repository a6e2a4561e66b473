/*
 * Checks the app's rules without the UI: PDF download failures, the roll-call and new-assessment
 * savers, Assessment's validation, slot sorting, money formatting, class selection and notice
 * colours. serve starts a JDK HttpServer on a free loopback port, records each request body and
 * repoints the shared vault at that server. A test that calls serve twice therefore talks to the
 * newest server. stop shuts every started server after each test. The savers take plain state
 * holders, so a test reads their outcome straight from those holders.
 */
package ci.notedeclasse

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules and error paths that the jobs rest on, each against a small local server where it calls one. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val vault = SessionVault(context)
    /**
     * Every server started in the test, kept so that stop and the lost-connection case can shut
     * them all.
     */
    private val servers = mutableListOf<HttpServer>()
    private val bodies = mutableListOf<String>()

    /** Answers every request with status and answer, keeps each request's body, and points the vault at it. */
    private fun serve(status: Int, answer: String) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            bodies += exchange.requestBody.readBytes().decodeToString()
            val bytes = answer.toByteArray()
            // The known length is sent as the response length before the body is written and the
            // stream closed.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers += server
        vault.endpoint = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = servers.forEach { it.stop(0) }

    private fun pdfFailure(): ApiFailure = runBlocking {
        // The cast fails the test if openPdf returns normally or throws anything other than
        // ApiFailure.
        runCatching { openPdf(context, vault, "/parent/bulletin?term=1", "bulletin-T1.pdf") }.exceptionOrNull() as ApiFailure
    }

    @Test
    fun aFailedPdfDownloadGivesTheServersDetailTheGenericMessageOrTheLostConnection() {
        serve(422, """{"detail": "Aucune note publiée pour ce trimestre."}""")
        // A JSON body with detail gives that detail as the message and keeps the HTTP status.
        pdfFailure().let { assertEquals(422, it.status); assertEquals("Aucune note publiée pour ce trimestre.", it.message) }
        serve(502, "<html>Bad gateway</html>")
        // A body that is not JSON falls back to the generic download message, still with status
        // 502.
        pdfFailure().let { assertEquals(502, it.status); assertEquals("Téléchargement impossible.", it.message) }
        // Once every server is stopped, the vault still points at a closed port, so the call
        // cannot connect and the failure carries status 0.
        servers.forEach { it.stop(0) }
        pdfFailure().let { assertEquals(0, it.status); assertTrue(it.message!!.startsWith("Connexion impossible.")) }
    }

    @Test
    fun theRollCallSendsEveryPupilWithMinutesForLatePupilsOnly() {
        serve(200, """{"absent": 1, "late": 1}""")
        val saved = mutableStateOf<String?>(null)
        // e1 has no entry in the status map below, so it must be sent as present.
        val students = listOf("e1", "e3", "e5").map { json("enrollment_id" to it) }
        runBlocking {
            // Both maps are keyed by enrollment id. e3 is absent yet has minutes typed, which the
            // assertions show are not sent.
            AttendanceSaver(Api(vault), "a1", mutableStateOf(false), mutableStateOf(null), saved, mutableStateOf(students),
                mutableStateOf(mapOf("e3" to "absent", "e5" to "late")), mutableStateOf(mapOf("e3" to "5", "e5" to "12")),
                mutableStateOf(LocalDate.of(2026, 12, 14)), mutableIntStateOf(2)).save()
        }
        val sent = JSONObject(bodies.single())
        assertEquals("2026-12-14", sent.getString("date"))
        assertEquals(2, sent.getInt("term"))
        val entries = sent.getJSONArray("entries").objects()
        // Entries follow the order of the pupil list, not the map's.
        assertEquals(listOf("present", "absent", "late"), entries.map { it.getString("status") })
        // Minutes are null for present and absent pupils, so e3's typed 5 is dropped while e5's 12
        // is kept as a number.
        assertEquals(listOf(true, true, false), entries.map { it.isNull("minutes") })
        assertEquals(12, entries[2].getInt("minutes"))
        // The message is built from the server's counts in the reply, absent 1 and late 1.
        assertTrue(saved.value!!.startsWith("Appel enregistré : 1 absent(s), 1 retard(s)."))
    }

    @Test
    fun aCoefficientThatIsNotANumberIsRefusedBeforeAnythingIsSent() {
        serve(200, "{}")
        val error = mutableStateOf<String?>(null)
        runBlocking {
            // The coefficient text deux cannot be read as a number, so save must set the error and
            // return before any request.
            CreateAssessmentSaver(Api(vault), listOf(json("id" to "a1")), {}, mutableStateOf(false), error, mutableStateOf("deux"),
                mutableIntStateOf(0), mutableStateOf("Devoir"), mutableStateOf(LocalDate.of(2026, 12, 14)), mutableIntStateOf(1)).save()
        }
        assertEquals("Le coefficient doit être compris entre 0 et 100, zéro exclu.", error.value)
        assertTrue(bodies.isEmpty())
    }

    @Test
    fun anAssessmentRefusesATermOutOfOneToThreeANonPositiveCoefficientAMarkOutOfTwentyAndABlankTitle() {
        val day = LocalDate.of(2026, 12, 14)
        // Edge values that are accepted: term 3, a fractional coefficient with no mark, and a mark
        // of exactly 20.
        Assessment("ev", "math", "Devoir", day, 3, 0.5, null)
        Assessment("ev", "math", "Devoir", day, 1, 1.0, 20.0)
        // Each lambda breaks one rule and must throw IllegalArgumentException: term 4, coefficient
        // 0, mark 20.5, a NaN mark and a whitespace-only title.
        listOf<() -> Unit>(
            { Assessment("ev", "math", "Devoir", day, 4, 1.0) },
            { Assessment("ev", "math", "Devoir", day, 1, 0.0) },
            { Assessment("ev", "math", "Devoir", day, 1, 1.0, 20.5) },
            { Assessment("ev", "math", "Devoir", day, 1, 1.0, Double.NaN) },
            { Assessment("ev", "math", " ", day, 1, 1.0) },
        ).forEach { assertTrue(runCatching(it).exceptionOrNull() is IllegalArgumentException) }
    }

    @Test
    fun timetableSlotsSortByStartAndAmountsGroupThousandsInFcfa() {
        val slots = listOf("10:15", "08:00", "14:00").map { json("start" to it) }
        // The comparator orders slots by their start field: 08:00, then 10:15, then 14:00.
        assertEquals(listOf("08:00", "10:15", "14:00"), slots.sortedWith(TimetableStartComparator()).map { it.getString("start") })
        // money for an Int and formatAmount for a Long group thousands the same way and append
        // FCFA.
        assertEquals("3 500 FCFA", money(3500))
        assertEquals("1 250 000 FCFA", formatAmount(1_250_000L))
    }

    @Test
    fun classesToggleInAndOutOfTheSelectionAndNoticesTakeTheirKindsColours() {
        val selected = mutableStateOf(setOf<String>())
        // An id missing from the set is added and one already present is removed, each time
        // writing a new set to the state.
        toggleClassSelection("c6a", selected)
        toggleClassSelection("c5b", selected)
        assertEquals(setOf("c6a", "c5b"), selected.value)
        toggleClassSelection("c6a", selected)
        assertEquals(setOf("c5b"), selected.value)
        // Category absence gives amber even when the title says hausse.
        assertEquals(amberSoft to amber, noticeColors(json("category" to "absence", "title" to "Moyenne en hausse")))
        // With no category, a title containing baisse is red even though it also contains hausse.
        assertEquals(redSoft to red, noticeColors(json("title" to "Moyenne en baisse malgré une hausse")))
        assertEquals(greenSoft to green, noticeColors(json("title" to "Belle progression")))
        // Category info gives the soft and forest pair, and devoir and scolarite must map to
        // different pairs.
        assertEquals(soft to forest, noticeColors(json("category" to "info", "title" to "Réunion")))
        assertFalse(noticeColors(json("category" to "devoir")) == noticeColors(json("category" to "scolarite")))
    }
}
