/*
 * Checks the home screen of MainActivity with two seeded trips. The last-run card must show the
 * stored distance and level shares, and each entry point (rodagem, settings, inspection, comfort)
 * must open its screen. A back press returns home between them.
 */
package br.com.cyrivio.ui.main

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import br.com.cyrivio.MainActivity
import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.ui.passOnboarding
import br.com.cyrivio.ui.seedReadings
import br.com.cyrivio.ui.trip
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Goes through the activity's back dispatcher on the UI thread, the same route a system back
     * press takes.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun lastRunCardShowsStoredKmAndSharesAndEveryButtonOpensItsScreen() {
        // trip(start, hops, level) seeds readings beginning at the given time: one trip an hour
        // ago and one two hours ago.
        val now = System.currentTimeMillis()
        // 160 good hops then, apart, 80 bad hops: 240 × 144.55 m ≈ 34.7 km, 67% good, 33% bad.
        seedReadings(rule.activity.application, trip(now - 3_600_000, 160, ComfortLevel.COMFORTABLE) +
            trip(now - 7_200_000, 80, ComfortLevel.UNCOMFORTABLE))
        rule.passOnboarding()

        // The card fills in asynchronously after seeding. With 240 hops, 160/240 rounds to 67% and
        // 80/240 to 33%.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("34,7 km monitorados").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("34,7 km monitorados").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("67% bom · 0% moderado · 33% ruim").assertIsDisplayed()
        rule.onNodeWithText("Ver rodagem").performScrollTo().performClick()
        rule.onNodeWithText("Distância monitorada").assertIsDisplayed()
        back()

        rule.onNodeWithContentDescription("Configurações").performClick()
        rule.onNodeWithText("Calibração").performScrollTo().assertIsDisplayed()
        back()
        // [0] is the visual-inspection card and [1] the comfort card.
        rule.onAllNodesWithText("Iniciar")[0].performClick()
        rule.onNodeWithText("INSPEÇÃO VISUAL").assertIsDisplayed()
        back()
        rule.onAllNodesWithText("Iniciar")[1].performClick()
        rule.onNodeWithText("CONFORTO DO PAVIMENTO").assertIsDisplayed()
    }
}
