/*
 * Application entry point that sets up Hilt injection and gives WorkManager the Hilt worker
 * factory. At startup it begins diagnostic logging, then reads the upload preferences on a
 * background coroutine and schedules periodic sync when upload is enabled.
 */
package br.com.cyrivio

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.diagnostico.DiagnosticoLog
import br.com.cyrivio.sync.UploadScheduler
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltAndroidApp(Application::class)
class CyriVioApp : Hilt_CyriVioApp(), Configuration.Provider {
    @Inject lateinit var workerFactory: HiltWorkerFactory
    @Inject lateinit var prefs: AppPreferences

    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        // Hilt performs field injection in super.onCreate, so prefs can only be used after this
        // call.
        super.onCreate()
        DiagnosticoLog.iniciar(this)
        // Agenda o sync periódico de fundo quando o upload está habilitado.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            // first() reads only the current value, so later preference changes are not tracked
            // here.
            if (prefs.uploadEnabled.first()) {
                val wifiOnly = prefs.wifiOnly.first()
                UploadScheduler.schedulePeriodic(this@CyriVioApp, wifiOnly)
            }
        }
    }
}
