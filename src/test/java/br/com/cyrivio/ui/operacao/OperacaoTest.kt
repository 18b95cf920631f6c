/*
 * Checks navigation from the Operação tab. The Motorista entry opens a screen titled "Modo
 * motorista", a back press returns to the tab, and the Frota entry opens "Operação em campo".
 */
package br.com.cyrivio.ui.operacao

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.cyrivio.MainActivity
import br.com.cyrivio.ui.openTab
import br.com.cyrivio.ui.passOnboarding
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Operação tab opens the bus driver (Motorista) and fleet (Frota) screens. */
@RunWith(RobolectricTestRunner::class)
class OperacaoTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensMotoristaAndFrota() {
        rule.passOnboarding()
        rule.openTab("Operação")
        rule.onNodeWithText("Motorista").performClick()
        rule.onNodeWithText("Modo motorista").assertIsDisplayed()
        // Goes back through the activity's dispatcher on the UI thread, so Frota is tapped from
        // the Operação tab again.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Frota").performClick()
        rule.onNodeWithText("Operação em campo").assertIsDisplayed()
    }
}
