package br.com.cyrivio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import br.com.cyrivio.MainActivity
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.data.remote.ApiClient
import br.com.cyrivio.location.LocationProvider
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Mantem o motorista transmitindo a posicao do onibus enquanto o app esta em
 * segundo plano. Roda como foreground service e envia a localizacao atual pro
 * backend a cada intervalo.
 */
@AndroidEntryPoint(LifecycleService::class)
class MotoristaService : Hilt_MotoristaService() {

    @Inject lateinit var api: ApiClient
    @Inject lateinit var locationProvider: LocationProvider
    @Inject lateinit var prefs: AppPreferences

    /** The send loop of the current start; a new start replaces it. */
    private var envio: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_START -> iniciar(
                linha = intent.getStringExtra(EXTRA_LINHA).orEmpty(),
                prefixo = intent.getStringExtra(EXTRA_PREFIXO).orEmpty(),
            )

            ACTION_STOP -> parar()
        }
        // START_NOT_STICKY stops the system from restarting the service after its process is
        // killed, so it never resumes broadcasting without an explicit ACTION_START.
        return START_NOT_STICKY
    }

    private fun iniciar(linha: String, prefixo: String) {
        try {
            // On Q and above the location type must be declared when going to the foreground;
            // older versions take 0.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                0
            }
            // If startForeground throws, the state is never set to running and the service stops
            // at once.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(linha, prefixo), type)
        } catch (e: Exception) {
            state.semConexao()
            stopSelf()
            return
        }
        // Running is marked only after the foreground start succeeded.
        state.iniciar(linha, prefixo)
        // A start while the loop runs keeps its GPS use: only the loop is replaced.
        if (envio?.isActive != true) locationProvider.start()

        // lifecycleScope is cancelled when the service is destroyed, which ends this loop.
        envio?.cancel()
        envio = lifecycleScope.launch {
            val deviceId = prefs.deviceId()
            while (isActive) {
                // Envia a posicao mais recente do provider, so se o fix nao estiver velho.
                val loc = locationProvider.currentLocation
                // A missing or stale fix skips this round but still waits the full interval.
                if (loc != null && locationProvider.isLocationFresh()) {
                    try {
                        val ativa = api.enviarPosicaoOnibus(deviceId, loc.latitude, loc.longitude, loc.speed)
                        // A central encerrou a viagem: limpa a linha ativa e para.
                        if (!ativa) {
                            prefs.setOnibusLinha("")
                            state.encerradaPelaCentral()
                            // The state was already set by encerradaPelaCentral, so this path
                            // skips encerrar.
                            pararSemLimparEstado()
                            return@launch
                        }
                        state.posicaoEnviada()
                    } catch (e: CancellationException) {
                        throw e // stopped or restarted: the state is not the network's
                    } catch (e: Exception) {
                        // Mantem o motorista notificado sem encerrar a transmissao.
                        state.semConexao()
                    }
                }
                // Failed and skipped rounds keep the same 15 s spacing, with no backoff.
                delay(INTERVALO_MS)
            }
        }
    }

    private fun parar() {
        // Parada pedida pelo motorista: encerra o estado e para o servico.
        state.encerrar()
        pararSemLimparEstado()
    }

    private fun pararSemLimparEstado() {
        locationProvider.stop()
        // REMOVE takes the ongoing notification down with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildNotification(linha: String, prefixo: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Modo motorista", NotificationManager.IMPORTANCE_LOW)
                .apply { setShowBadge(false) },
        )
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        val abrir = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val texto = buildString {
            append("Enviando a posição à central")
            // Blank parts are left out; for linha "101" and an empty prefixo the text ends in " ·
            // 101".
            if (linha.isNotBlank()) append(" · ").append(linha)
            if (prefixo.isNotBlank()) append(" · carro ").append(prefixo)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Ônibus em viagem")
            .setContentText(texto)
            .setSmallIcon(android.R.drawable.ic_menu_directions)
            .setContentIntent(abrir)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "br.com.cyrivio.onibus.START"
        const val ACTION_STOP = "br.com.cyrivio.onibus.STOP"
        const val EXTRA_LINHA = "linha"
        const val EXTRA_PREFIXO = "prefixo"

        /** Estado compartilhado com a tela. */
        val state = MotoristaState()

        const val INTERVALO_MS = 15_000L
        const val CHANNEL_ID = "motorista_channel"
        const val NOTIFICATION_ID = 1002
    }
}
