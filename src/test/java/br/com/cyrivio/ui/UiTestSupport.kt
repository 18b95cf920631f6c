/*
 * Shared steps for the Compose UI tests of MainActivity: passing onboarding, switching tabs,
 * answering runtime permission requests, seeding readings into the app's database and polling with
 * the looper clock kept in step. The rule extensions act only through the same nodes and callbacks
 * a user would reach. seedReadings has to run before the screen that shows the readings is opened.
 */
package br.com.cyrivio.ui

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import br.com.cyrivio.MainActivity
import br.com.cyrivio.data.local.AppDatabase
import br.com.cyrivio.data.local.entity.ComfortReadingEntity
import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.domain.model.ComfortReading
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Passes the onboarding as a user does ("Pular") and waits for Home. */
fun AndroidComposeTestRule<*, MainActivity>.passOnboarding() {
    onNodeWithText("Pular").performClick()
    // "Rota Confortável" is used as the sign that Home has appeared, with up to 5 s allowed.
    waitUntil(5_000) { onAllNodes(hasText("Rota Confortável")).fetchSemanticsNodes().isNotEmpty() }
}

/** Opens a bottom-bar tab by its label (Início, Operação, Mapa, Histórico, Rodagem, Config.). */
fun AndroidComposeTestRule<*, MainActivity>.openTab(label: String) {
    // Matching Role.Tab as well as the text keeps a same-labelled text elsewhere on screen from
    // being clicked.
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    waitForIdle()
}

/** Answers the screen's permission request as a user would, allowing only [allowed]. */
fun AndroidComposeTestRule<*, MainActivity>.answerPermissions(vararg allowed: String) {
    // Polls until the activity has actually asked for permissions, since the request can come some
    // time after the screen appears.
    eventually { waitForIdle(); shadowOf(activity).lastRequestedPermission != null }
    val asked = shadowOf(activity).lastRequestedPermission
    // Results follow the order of requestedPermissions, one per entry: granted if listed in
    // allowed, denied otherwise.
    val results = asked.requestedPermissions.map { if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    // Delivered on the UI thread with the original request code, so the callback that made the
    // request is the one that receives the answer.
    runOnUiThread { activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results.toIntArray()) }
}

/** Stores readings in the app's own Room file, as measurements would (before the screen reads them). */
fun seedReadings(app: Context, readings: List<ComfortReading>) {
    // Same file name as the app database; closing it afterwards leaves the file for the screen to
    // open on its own.
    val db = Room.databaseBuilder(app, AppDatabase::class.java, "cyrivio.db").build()
    runBlocking { readings.forEach { db.comfortReadingDao().insert(ComfortReadingEntity.fromDomain(it)) } }
    db.close()
}

/** A drive north along a meridian: [hops] steps of 0.0013° (≈144.6 m) one second apart, all at [level]. */
fun trip(startMs: Long, hops: Int, level: ComfortLevel): List<ComfortReading> = (0..hops).map { i ->
    ComfortReading(startMs + i * 1000L, -23.5 + i * 0.0013, -46.6, 14f, if (level == ComfortLevel.COMFORTABLE) 85 else 20,
        0.9f, level, 0.4f, 0.2f, 50)
}

/** Runs the main looper, its fake clock kept in step with the wall clock, until [done] holds. */
fun eventually(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    var last = System.currentTimeMillis()
    while (!done()) {
        check(System.currentTimeMillis() < end) { "not reached in $timeoutMs ms" }
        Thread.sleep(20)
        val now = System.currentTimeMillis()
        // The looper is idled by exactly the wall time that passed since the last pass, so timers
        // on the main looper fire at their real-time moments.
        ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS)
        last = now
    }
}
