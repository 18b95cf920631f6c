/*
 * Runs the real app under Robolectric and checks two start paths: the onboarding leading to the
 * home screen, and the periodic upload being scheduled when the stored setting is on at startup.
 * Native graphics mode lets the screenshot helper draw real pixels.
 */
package br.com.cyrivio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.cyrivio.ui.eventually
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app as a user starts it: the manifest's CyriVioApp and MainActivity, the real Hilt graph. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * The rule with order 0 wraps the activity rule, so its setup is in place before MainActivity
     * launches and its teardown runs after the activity closes.
     */
    @get:Rule(order = 0) val standIns = StandIns() // any upload goes to the stand-in server
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsOnboardingThenHome() {
        rule.onNodeWithText("Meça o conforto do pavimento").assertIsDisplayed()
        // Two taps on Próximo move through the onboarding pages to the last one, which offers
        // Começar a usar.
        rule.onNodeWithText("Próximo").performClick()
        rule.onNodeWithText("Próximo").performClick()
        rule.onNodeWithText("Começar a usar").performClick()
        rule.onNodeWithText("Rota Confortável").assertIsDisplayed()
        rule.onNodeWithText("Conforto do Pavimento").assertIsDisplayed()
        screenshot("app-start.png")
    }

    @Test
    fun startWithUploadOnSchedulesThePeriodicUpload() {
        val app = rule.activity.application as CyriVioApp
        val periodic = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload_periodic").get() }
        // The setting starts off, so no periodic work exists yet, and the later check can only
        // pass because of the restart.
        assertTrue(periodic().isEmpty())
        runBlocking { app.prefs.setUploadEnabled(true) }
        // The next start of the app reads the stored setting.
        app.onCreate()
        // The check is wrapped in eventually instead of being asserted once, because the
        // scheduling need not be finished when onCreate returns.
        eventually { periodic().any { it.state == WorkInfo.State.ENQUEUED } }
        // Turns the stored flag back off, which is how it was when the test began.
        runBlocking { app.prefs.setUploadEnabled(false) }
    }

    /** The README's start command: writes what the app shows to target/. */
    private fun screenshot(name: String) {
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and the view is drawn into it on the UI
        // thread.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // PNG is lossless, so the quality value 100 has no effect. The path is relative to the
        // working directory, and the target folder must already exist or opening the stream fails.
        File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
