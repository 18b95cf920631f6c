package br.com.cyrivio.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Notification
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
 * Segundo plano das situações DE SERVIÇO (viatura, ônibus público ou escolar):
 * envia a posição à central.
 *
 * Fica ligado enquanto a situação está ativa. A cada 15 s, lê o último fix e POSTa no servidor.
 * A sessão (device_id) mora nas `AppPreferences`; o estado observável mora em [FrotaState].
 *
 * Se o servidor recusar a posição, limpamos a sessão local, paramos e avisamos o usuário.
 */
@AndroidEntryPoint(LifecycleService::class)
class FrotaService : Hilt_FrotaService() {

    @Inject lateinit var locationProvider: LocationProvider
    @Inject lateinit var api: ApiClient
    @Inject lateinit var prefs: AppPreferences

    /** The send loop of the current start; a new start replaces it. */
    private var envio: Job? = null

    companion object {
        const val ACTION_START  = "br.com.cyrivio.frota.START"
        const val ACTION_STOP   = "br.com.cyrivio.frota.STOP"
        const val EXTRA_TIPO    = "tipo"
        const val EXTRA_PREFIXO = "prefixo"
        const val EXTRA_ROTULO  = "rotulo"

        /** Estado observável do serviço de frota. */
        val state = FrotaState()

        const val CHANNEL_ID      = "frota_channel"
        const val NOTIFICATION_ID = 1003
        const val INTERVALO_MS    = 15_000L
    }

    /**
     * A null intent or any action other than START or STOP does nothing here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_STOP  -> parar()
            ACTION_START -> {
                // Missing extras fall back to "viatura", an empty prefix and "Veículo", so the
                // notification and state always get non-null values.
                val tipo    = intent.getStringExtra(EXTRA_TIPO)    ?: "viatura"
                val prefixo = intent.getStringExtra(EXTRA_PREFIXO) ?: ""
                val rotulo  = intent.getStringExtra(EXTRA_ROTULO)  ?: "Veículo"
                iniciar(tipo, prefixo, rotulo)
            }
        }
        // START_NOT_STICKY: se o Android matar o processo, NÃO reviver o serviço depois.
        return START_NOT_STICKY
    }

    private fun iniciar(tipo: String, prefixo: String, rotulo: String) {
        // 1) Sobe como serviço em primeiro plano o quanto antes. Se o Android recusar, a
        //    try/catch evita derrubar o app.
        try {
            // The location type exists only from API 29 (Q). Older versions get 0.
            val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID,
                buildNotification(tipo, prefixo, rotulo),
                fgsType,
            )
        } catch (e: Exception) {
            // Android recusou o serviço em foreground: não mantemos o estado ligado.
            state.semConexao()
            // state.iniciar has not run on this path, so running is not switched on.
            stopSelf()
            return
        }
        // Runs only after startForeground succeeds.
        state.iniciar(tipo, prefixo, rotulo)

        // 2) Liga o GPS, uma vez: um novo START com o envio rodando só troca o laço.
        if (envio?.isActive != true) locationProvider.start()

        // Runs in lifecycleScope, so the loop is cancelled when the service is destroyed. The
        // device id is read once per start.
        envio?.cancel()
        envio = lifecycleScope.launch {
            val deviceId = prefs.deviceId()
            while (isActive) {
                val loc = locationProvider.currentLocation
                // Não enviamos posição velha.
                if (loc != null && locationProvider.isLocationFresh()) {
                    try {
                        val ok = api.enviarPosicaoFrota(deviceId, loc.latitude, loc.longitude)
                        if (ok) state.posicaoEnviada()
                        else {
                            // Servidor recusou o aparelho: limpa sessão e para sozinho.
                            prefs.setFrota("", "", "", "")
                            state.desvinculado()
                            // Goes around encerrar(), because desvinculado() has already set
                            // running to false and written the message.
                            pararSemLimparEstado()
                            return@launch
                        }
                    } catch (e: CancellationException) {
                        throw e // stopped or restarted: the state is not the network's
                    } catch (_: Exception) {
                        // The loop keeps going. The next successful send clears this message.
                        state.semConexao() // sem rede: tenta de novo no próximo ciclo
                    }
                }
                // The wait comes after each attempt, so sends are 15 s plus the request time
                // apart.
                delay(INTERVALO_MS)
            }
        }
    }

    private fun parar() {
        state.encerrar()
        pararSemLimparEstado()
    }

    /** Libera GPS + serviço. Não toca no estado observável (uso interno do auto-parar). */
    private fun pararSemLimparEstado() {
        locationProvider.stop()
        // Also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildNotification(tipo: String, prefixo: String, rotulo: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Re-creating the same channel id on every start does not add a second channel.
        val channel = NotificationChannel(CHANNEL_ID, "Monitoramento de frota", NotificationManager.IMPORTANCE_LOW)
        channel.setShowBadge(false)
        nm.createNotificationChannel(channel)

        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Any tipo other than "escolar" or "publico" gets the viatura title.
        val titulo = when (tipo) {
            "escolar" -> "Ônibus escolar em serviço"
            "publico" -> "Ônibus em serviço"
            else      -> "Viatura em serviço"
        }
        val texto = buildString {
            append("Enviando a posição à central")
            if (prefixo.isNotBlank()) append(" · $prefixo")
        }
        // Only an exact "viatura" gets the location icon. Every other value uses the directions
        // icon.
        val ico = if (tipo == "viatura") android.R.drawable.ic_menu_mylocation
                  else android.R.drawable.ic_menu_directions
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setSmallIcon(ico)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }
}
