/*
 * Seeds four readings spread over three days into the app database, opens Histórico and checks the
 * day headers, a reading's level and speed, the CSV and JSON exports that leave through a share
 * chooser, and the delete-all path down to an empty table. shared consumes one started activity
 * for each export, so every export is read right after its click.
 */
package br.com.cyrivio.ui.history

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import br.com.cyrivio.MainActivity
import br.com.cyrivio.data.local.AppDatabase
import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.domain.model.ComfortReading
import br.com.cyrivio.freshProcess
import br.com.cyrivio.ui.openTab
import br.com.cyrivio.ui.passOnboarding
import br.com.cyrivio.ui.seedReadings
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Histórico over readings stored in the app's database. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun groupsByDayExportsCsvAndJsonAndDeletesAll() {
        val dias = listOf(0, 0, 1, 5) // today twice, yesterday, five days ago
        val niveis = listOf(ComfortLevel.COMFORTABLE, ComfortLevel.UNCOMFORTABLE, ComfortLevel.MODERATE, ComfortLevel.COMFORTABLE)
        // Noon plus i minutes keeps each reading well inside its day and makes every timestamp
        // distinct, since the CSV and JSON checks compare them as sets.
        val ts = dias.mapIndexed { i, d -> meioDia(d) + i * 60_000L }
        // Speeds are 5, 10, 15 and 20 m/s; the MODERATE reading (i = 2) is at 15 m/s, which × 3.6
        // gives the 54 km/h looked for.
        seedReadings(app, ts.mapIndexed { i, t ->
            ComfortReading(t, -23.55 - i * 0.001, -46.63, 5f + i * 5, listOf(85, 20, 55, 80)[i], 0.9f, niveis[i], 0.5f, 0.2f, 100)
        })
        freshProcess()
        rule.passOnboarding()
        rule.openTab("Histórico")
        waitText("4 medições registradas")
        // Both of today's readings fall under a single "Hoje" header.
        rule.onAllNodesWithText("Hoje").assertCountEquals(1)
        rule.onNodeWithText("Ontem").assertIsDisplayed()
        // A day of another year (early January) carries its year.
        val formato = if (Date(ts[3]).year == Date().year) "dd/MM" else "dd/MM/yyyy"
        rule.onNodeWithText(SimpleDateFormat(formato, Locale.getDefault()).format(Date(ts[3]))).assertIsDisplayed()
        rule.onNodeWithText(ComfortLevel.MODERATE.label).assertIsDisplayed()
        rule.onNodeWithText("54 km/h", useUnmergedTree = true).assertExists()

        rule.onNodeWithContentDescription("Exportar CSV").performClick()
        val csv = shared("text/csv").lines().filter { it.isNotBlank() }
        // 5 lines is one header plus one row per reading; the timestamp is the second column.
        assertEquals(5, csv.size)
        assertEquals(ts.toSet(), csv.drop(1).map { it.split(",")[1].toLong() }.toSet())

        rule.onNodeWithContentDescription("Exportar JSON").performClick()
        val json = JsonParser.parseString(shared("application/json")).asJsonArray
        assertEquals(ts.toSet(), json.map { it.asJsonObject["timestamp"].asLong }.toSet())

        rule.onNodeWithContentDescription("Apagar tudo").performClick()
        // The confirmation text carries the count of readings about to be deleted.
        rule.onNodeWithText("Todas as 4 medições serão apagadas permanentemente.").assertIsDisplayed()
        rule.onNodeWithText("Apagar").performClick()
        waitText("Nenhuma medição ainda.")
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "cyrivio.db").build()
        // Counts the rows directly in the database file to show the delete reached storage and not
        // only the list.
        assertEquals(0, runBlocking { db.comfortReadingDao().countAll() })
        db.close()
    }

    /** The share sheet the screen started: a chooser over ACTION_SEND with the exported file. */
    private fun shared(type: String): String {
        // peekNextStartedActivity leaves the intent in place; nextStartedActivity below consumes
        // it, so the next export finds only its own chooser.
        rule.waitUntil(5_000) { rule.waitForIdle(); shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(type, send.type)
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is exposed through the app's FileProvider authority, not as a raw file path.
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        return app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
    }

    /**
     * Days are subtracted first and the clock is then set to 12:00:00.000, so diasAtras = 0 gives
     * noon today.
     */
    private fun meioDia(diasAtras: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -diasAtras)
        set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun waitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
