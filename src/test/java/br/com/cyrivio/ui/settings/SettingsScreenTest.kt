/*
 * Walks the Config. tab, checking that each control writes its AppPreferences value and that the
 * "Enviar dados" switch enqueues or cancels WorkManager's unique upload work. Preferences are read
 * as the first value of their flows, and work state through getWorkInfosForUniqueWork. Both last
 * for the whole process, so the test first sets known values and the @After step resets the
 * vehicle.
 */
package br.com.cyrivio.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.cyrivio.MainActivity
import br.com.cyrivio.StandIns
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.ui.eventually
import br.com.cyrivio.ui.openTab
import br.com.cyrivio.ui.passOnboarding
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val standIns = StandIns() // the upload that "Enviar dados" starts goes to the stand-in server
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * first() takes one emission and stops collecting, giving the value stored at that moment.
     */
    private fun <T> stored(flow: Flow<T>): T = runBlocking { flow.first() }
    /**
     * get() blocks on the future for the WorkInfo list under that unique name. The list is empty
     * if the work was never enqueued.
     */
    private fun works(name: String) = WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork(name).get()

    /** Leaves no moto vehicle to later tests of the process. */
    @After fun restore() {
        runBlocking { AppPreferences(rule.activity).setVeiculo("auto") }
    }

    @Test
    fun eachSettingIsStoredAndUploadSchedulesOrCancelsTheWork() {
        val app = rule.activity.application
        // The DataStore is process-wide: known prefs.
        val prefs = AppPreferences(app)
        runBlocking { prefs.setUploadEnabled(false); prefs.setWifiOnly(true); prefs.setVeiculo("carro") }
        // Recorded before the clicks, because the toggles are only checked to have flipped,
        // whatever their start value.
        val highAccuracy = stored(prefs.highAccuracy)
        val cameraAuto = stored(prefs.cameraAuto)
        rule.passOnboarding()
        rule.openTab("Config.")

        // onNode requires a single match, so the sensitivity slider must be the only node with
        // SetProgress. 0.8 shows as 80%.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        rule.onNodeWithText("80%").assertExists()
        rule.onNodeWithText("GPS de alta precisão").performClick()
        rule.onNodeWithText("Foto automática").performClick()
        // wifiOnly was set to true above, so one tap leaves it false.
        rule.onNodeWithText("Só com Wi-Fi").performClick()
        eventually { stored(prefs.sensitivity) == 0.8f && stored(prefs.highAccuracy) != highAccuracy &&
            stored(prefs.cameraAuto) != cameraAuto && !stored(prefs.wifiOnly) }

        rule.onNodeWithText("Enviar dados").performClick()
        // Turning upload on enqueues both the periodic and the one-shot work under these names.
        eventually { works("upload_periodic").any { it.state == WorkInfo.State.ENQUEUED } && works("upload_oneshot").isNotEmpty() }
        assertTrue(stored(prefs.uploadEnabled))
        rule.onNodeWithText("Enviar dados").performClick()
        // Turning it off must cancel every periodic entry. The one-shot work is not checked.
        eventually { works("upload_periodic").all { it.state == WorkInfo.State.CANCELLED } }
        assertTrue(!stored(prefs.uploadEnabled))

        // Choosing Moto brings up the explanation of why comfort is not measured, and Calibração
        // then opens the camera calibration screen.
        rule.onNodeWithText("Moto").performScrollTo().performClick()
        eventually { stored(prefs.veiculo) == "moto" }
        rule.onNodeWithText("Por que a moto não mede conforto").assertExists()
        rule.onNodeWithText("Calibração").performScrollTo().performClick()
        rule.onNodeWithText("Calibração da câmera").assertExists()
    }
}
