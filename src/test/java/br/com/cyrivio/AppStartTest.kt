package br.com.cyrivio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app as a user starts it: the manifest's CyriVioApp and MainActivity, the real Hilt graph. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsOnboardingThenHome() {
        rule.onNodeWithText("Meça o conforto do pavimento").assertIsDisplayed()
        rule.onNodeWithText("Próximo").performClick()
        rule.onNodeWithText("Próximo").performClick()
        rule.onNodeWithText("Começar a usar").performClick()
        rule.onNodeWithText("Rota Confortável").assertIsDisplayed()
        rule.onNodeWithText("Conforto do Pavimento").assertIsDisplayed()
        screenshot("app-start.png")
    }

    /** The README's start command: writes what the app shows to target/. */
    private fun screenshot(name: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
