/*
 * Checks the Rodagem tab's period filter with two seeded trips, one today and one twenty days ago.
 * The whole history shows both distances, the shares and a tyre recommendation. The 7-day period
 * keeps only today's trip and falls back to general advice.
 */
package br.com.cyrivio.ui.stats

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.cyrivio.MainActivity
import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.ui.openTab
import br.com.cyrivio.ui.passOnboarding
import br.com.cyrivio.ui.seedReadings
import br.com.cyrivio.ui.trip
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 5 s, because the figures appear only after the seeded readings load.
     */
    private fun shows(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun periodChoiceRecomputesKmSharesAndRecommendations() {
        val now = System.currentTimeMillis()
        // Today 160 good hops (≈23.1 km); 20 days ago 80 bad hops (≈11.6 km); hop ≈ 144.55 m.
        seedReadings(rule.activity.application, trip(now - 3_600_000, 160, ComfortLevel.COMFORTABLE) +
            trip(now - 20 * 86_400_000L, 80, ComfortLevel.UNCOMFORTABLE))
        rule.passOnboarding()
        rule.openTab("Rodagem")

        // Whole history: 34.7 km, 67/0/33 %, and ≥ 25 % on bad pavement asks for tyre care.
        shows("34,7 km")
        rule.onNodeWithText("23,1 km").assertExists()
        rule.onNodeWithText("11,6 km").assertExists()
        rule.onNodeWithText("67%").assertExists()
        rule.onNodeWithText("33%").assertExists()
        rule.onNodeWithText("Pneus: calibragem e inspeção frequentes").assertExists()

        // Last 7 days: only today's good drive, under the 30 km needed for specific advice.
        rule.onNodeWithText("7 dias").performClick()
        shows("Continue medindo")
        // 23,1 km now shows twice, because the period total equals its only trip.
        rule.onAllNodesWithText("23,1 km").assertCountEquals(2)
        rule.onAllNodesWithText("34,7 km").assertCountEquals(0)
        // Only good readings remain, so the good share is 100%.
        rule.onNodeWithText("100%").assertExists()
        rule.onAllNodesWithText("Pneus: calibragem e inspeção frequentes").assertCountEquals(0)
    }
}
