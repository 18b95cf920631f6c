package br.com.cyrivio.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import br.com.cyrivio.MainActivity
import br.com.cyrivio.R
import br.com.cyrivio.camera.PavimentoClassifier
import br.com.cyrivio.camera.PotholeCamera
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.diagnostico.DiagnosticoLog
import br.com.cyrivio.diagnostico.PipelineStats
import br.com.cyrivio.domain.repository.ReadingRepository
import br.com.cyrivio.location.LocationProvider
import br.com.cyrivio.sensors.AlgorithmConfig
import br.com.cyrivio.sensors.ComfortAlgorithm
import br.com.cyrivio.sensors.SensorDataCollector
import br.com.cyrivio.sensors.SensorWindow
import br.com.cyrivio.sync.ImpactQueue
import br.com.cyrivio.sync.ImpactoPendente
import br.com.cyrivio.sync.PavimentoPendente
import br.com.cyrivio.sync.PavimentoQueue
import br.com.cyrivio.sync.PendingPhotoMeta
import br.com.cyrivio.sync.PhotoQueue
import br.com.cyrivio.sync.UploadScheduler
import br.com.cyrivio.urbanvision.ConfirmedEvent
import br.com.cyrivio.urbanvision.EventTracker
import br.com.cyrivio.urbanvision.GpsSample
import br.com.cyrivio.urbanvision.GpsTrack
import br.com.cyrivio.urbanvision.ImpactWindow
import br.com.cyrivio.urbanvision.LocationQuality
import br.com.cyrivio.urbanvision.RawDetection

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/**
 * Serviço em segundo plano que coordena a medição contínua.
 *
 * Mantém juntos o ciclo de amostragem (uma vez a cada janela) e a execução do
 * algoritmo, publicando a leitura mais recente no [state], que a interface observa
 * para se atualizar.
 */
@AndroidEntryPoint(LifecycleService::class)
class MeasurementService : Hilt_MeasurementService() {

    @Inject lateinit var sensorCollector: SensorDataCollector
    @Inject lateinit var algorithm: ComfortAlgorithm
    @Inject lateinit var repository: ReadingRepository
    @Inject lateinit var prefs: AppPreferences
    @Inject lateinit var camera: PotholeCamera
    @Inject lateinit var locationProvider: LocationProvider

    /** Escopo de IO do serviço, independente do lifecycleScope. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Modo moto: detecção por IMU e buracos registrados sem fotografar. */
    @Volatile private var modoMoto = false

    /** Rastreador do pipeline de visão; existe enquanto a câmera em tempo real está ativa. */
    private var rastreador: EventTracker? = null

    /** Buffer das posições recentes, alimentado pelo fluxo de GPS. */
    private val gpsTrack = GpsTrack()

    /**
     * Janela de impactos (eixo-z) para a checagem do evento confirmado: pico
     * entre [visto, visto + JANELA_IMPACTO_MS]. Limpa ao parar a medição.
     */
    private val janelaImpacto = ImpactWindow()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // LifecycleService needs the super call to dispatch its lifecycle start event.
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_START -> startMeasurement()
            ACTION_STOP -> stopMeasurement()
        }
        // START_NOT_STICKY: não reinicia o processo sozinho após ser encerrado pelo sistema.
        return START_NOT_STICKY
    }

    private fun startMeasurement() {
        try {
            // Foreground com tipo "localização" para continuar recebendo fixes
            // do GPS em segundo plano.
            val tipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), tipo)
        } catch (e: Exception) {
            // Não conseguiu entrar em foreground: marca como parado e encerra.
            state.setRunning(false)
            stopSelf()
            return
        }
        // Set only after entering the foreground succeeded; the failure path leaves it false.
        state.setRunning(true)
        sensorCollector.start()
        locationProvider.start()
        lifecycleScope.launch {
            // The vehicle type is read once per start, so a change takes effect on the next start.
            modoMoto = prefs.veiculo.first() == "moto"
            // Modo moto: liga o detector por IMU. Cada impacto forte vira um
            // registro direto na fila, georreferenciado, sem foto.
            if (modoMoto) registrarImpactosDeMoto()
            // Must run after registrarImpactosDeMoto in this same coroutine. The camera step
            // captures the current onImpacto to chain it, and the reverse order would let the moto
            // detector overwrite the camera handler.
            iniciarCameraSeLigada()
        }

        lifecycleScope.launch {
            while (isActive) {
                delay(AlgorithmConfig.WINDOW_DURATION_MS)
                val location = locationProvider.currentLocation
                // Without a fresh fix the cycle's samples are dropped, so the next window holds
                // only its own 2 s, as durationMs says.
                if (location == null || !locationProvider.isLocationFresh()) {
                    sensorCollector.getWindowAndReset()
                    continue
                }
                val samples = sensorCollector.getWindowAndReset()
                if (samples.isEmpty()) continue

                val window = SensorWindow(
                    samples = samples,
                    durationMs = AlgorithmConfig.WINDOW_DURATION_MS,
                    latitude = location.latitude,
                    longitude = location.longitude,
                    speedMs = location.speed,
                    timestamp = System.currentTimeMillis(),
                    // Acurácia nominal do fix entra na decisão de classificação.
                    accuracyM = if (location.hasAccuracy()) location.accuracy else 0f
                )

                val reading = algorithm.analyze(window)
                if (reading == null) {
                    // A null result publishes only the window speed, so the UI can tell "no
                    // reading" from a stale reading.
                    state.setNoData(window.speedMs)
                } else {
                    // No modo moto as leituras de vibração não vão para o histórico
                    // de viagem; vão só para a tela ao vivo.
                    if (!modoMoto) repository.insert(reading)
                    state.setReading(reading)
                }
            }
        }
    }

    /**
     * Detector por IMU do modo moto. Impacto forte (pico ≥ 5 m/s²) = buraco
     * suspeito: registra direto na fila com a posição atual. Sem câmera, sem
     * foto, sem nada visual.
     */
    private fun registrarImpactosDeMoto() {
        sensorCollector.onImpacto = { peakZ ->
            if (peakZ >= AlgorithmConfig.MOTO_PICO_MIN_MS2) {
                val loc = locationProvider.currentLocation
                if (loc != null && locationProvider.isLocationFresh()) {
                    ImpactQueue.enfileirar(
                        applicationContext,
                        ImpactoPendente(
                            ts = System.currentTimeMillis(),
                            lat = loc.latitude,
                            lon = loc.longitude,
                            picoMs2 = peakZ,
                            speedMs = loc.speed
                        )
                    )
                    state.setImpacto(peakZ)
                }
            }
        }
    }

    /**
     * Liga a câmera se a detecção em tempo real ou a foto automática estiver
     * ligada e a permissão foi concedida. Com isso: detecção de pavimento e,
     * conforme as opções, o pipeline de eventos ou a captura por pico. Sem
     * permissão o serviço segue o caminho clássico, sem câmera.
     */
    private suspend fun iniciarCameraSeLigada() {
        val emTempoReal = prefs.cameraTempoReal.first()
        val auto = prefs.cameraAuto.first()
        // With both options off the camera is never opened and no camera foreground type is
        // requested.
        if (!auto && !emTempoReal) return

        val temPermissao = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (!temPermissao) return

        // FOREGROUND_SERVICE_TYPE_CAMERA é necessário para usar a câmera estando
        // em segundo plano.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Calling again with the same NOTIFICATION_ID updates the running foreground
                // service to add the camera type. Below Q no type is passed and the call is
                // skipped.
                ServiceCompat.startForeground(
                    this, NOTIFICATION_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                )
            }
        } catch (e: Exception) {
            // The service stays in the foreground with the location type only, and measurement
            // continues without the camera.
            return
        }

        // Se o bind da câmera falhar, o caminho clássico segue.
        if (!camera.iniciar(this)) return
        state.setCameraAtiva(true)
        if (emTempoReal) {
            // Pipeline de visão: as detecções de cada frame vão ao rastreador.
            PipelineStats.reiniciar()
            // A fresh tracker and reset stats on each start, so no track survives a previous
            // session.
            rastreador = EventTracker()
            alimentarGpsTrack()
            camera.onDeteccoes = { dets -> pipelineUrbanVision(dets) }
        }
        // Cada leitura de pavimento reconhecida entra na fila de coleta com a
        // posição atual.
        camera.onPavimento = { leitura ->
            if (leitura.classe != PavimentoClassifier.Classe.INDEFINIDO) {
                val loc = locationProvider.currentLocation
                if (loc != null && locationProvider.isLocationFresh() &&
                    loc.speed >= AlgorithmConfig.MIN_SPEED_MS &&
                    // Posição imprecisa pode cair no lugar errado: não entra.
                    loc.accuracy <= AlgorithmConfig.MAX_ACCURACY_M
                ) {
                    PavimentoQueue.enfileirar(
                        applicationContext,
                        PavimentoPendente(
                            ts = System.currentTimeMillis(),
                            lat = loc.latitude,
                            lon = loc.longitude,
                            classe = if (leitura.classe == PavimentoClassifier.Classe.ASFALTO)
                                "asfalto" else "terra",
                            razaoRB = leitura.razaoRB,
                            brilho = leitura.brilho,
                            speedMs = loc.speed
                        )
                    )
                }
            }
        }
        // Com o pipeline de visão o pico do eixo-z só ALIMENTA a janela de
        // checagem do evento confirmado; sem ele segue a foto por pico.
        val impactoAnterior = sensorCollector.onImpacto
        // The previous handler is wrapped rather than replaced. In moto mode it is the IMU
        // detector, so impacts still go to ImpactQueue and also feed the event window or the
        // peak-triggered photo. This assignment is reached only after the camera started, so on
        // any early return the earlier handler stays in place.
        sensorCollector.onImpacto = if (rastreador != null) {
            { peakZ ->
                impactoAnterior?.invoke(peakZ)
                janelaImpacto.registrar(System.currentTimeMillis(), peakZ)
            }
        } else {
            { peakZ ->
                impactoAnterior?.invoke(peakZ)
                fotografarPorImpacto(peakZ)
            }
        }
    }

    /**
     * Foto por pico de vibração: abaixo de 8 m/s² o impacto é descartado;
     * acima, captura um frame e o enfileira com a posição do gatilho.
     */
    private fun fotografarPorImpacto(peakZ: Float) {
        // A peak of exactly 8.0 passes; only values strictly below are dropped.
        if (peakZ < AlgorithmConfig.PICO_FOTO_MIN_MS2) {
            DiagnosticoLog.registrar(
                etapa = "CONFIRMATION",
                detalhe = "[impacto] descartado: pico ${"%.2f".format(peakZ)} m/s² < " +
                    "8.0 (PICO_FOTO_MIN_MS2)"
            )
            return
        }
        val loc = locationProvider.currentLocation ?: return
        // Sem posição fresca não fotografa.
        if (!locationProvider.isLocationFresh()) return
        // Metadados ANTES do frame: lat/lng e timestamp no instante do gatilho.
        val meta = PendingPhotoMeta(
            lat = loc.latitude,
            lon = loc.longitude,
            ts = System.currentTimeMillis()
        )
        appScope.launch {
            // A failed capture drops this impact silently and leaves fotoAutomatica unchanged.
            val jpeg = camera.capturar() ?: return@launch
            PhotoQueue.enqueue(applicationContext, jpeg, meta)
            state.setFotoAutomatica(peakZ)
        }
    }

    /**
     * Estágios do pipeline de visão, chamados a cada frame:
     * track → confirmação → evidência → fila, só quando há evento confirmado.
     */
    private fun pipelineUrbanVision(achados: List<RawDetection>) {
        // Frames that arrive after stopMeasurement find the tracker null and are ignored.
        val rastreadorAtual = rastreador ?: return
        val agora = System.currentTimeMillis()
        val eventos = rastreadorAtual.processar(achados, agora)
        DiagnosticoLog.registrar("TRACK", "candidatos em rastreamento=${rastreadorAtual.tracksAtivos}")
        PipelineStats.atualizarTracks(rastreadorAtual.snapshotTracks(), rastreadorAtual.totalTracksCriados)
        if (eventos.isEmpty()) return
        // Counts every confirmed event, including those the speed filter drops just below.
        repeat(eventos.size) { PipelineStats.eventoConfirmado() }
        // With no current location the speed is taken as 0, so every event is discarded.
        val velocidade = locationProvider.currentLocation?.speed ?: 0f
        if (velocidade < AlgorithmConfig.MIN_SPEED_MS) {
            // Parado no trânsito o rastreador confirmaria o mesmo buraco várias
            // vezes: abaixo da velocidade mínima os eventos são descartados.
            DiagnosticoLog.registrar(
                etapa = "CONFIRMATION",
                detalhe = "${eventos.size} evento(s) descartado(s): velocidade " +
                    "${"%.2f".format(velocidade)} m/s < " +
                    "1.4 (MIN_SPEED_MS)"
            )
            return
        }
        eventos.forEach { evento ->
            DiagnosticoLog.registrar(
                etapa = "CONFIRMATION",
                detalhe = "trackId=${evento.trackId} categoria=${evento.categoria.chave} " +
                    "deteccoes=${evento.frames} confianca=${"%.2f".format(evento.confianca)}"
            )
            registrarEvento(evento)
        }
    }

    /** Estágios de um evento confirmado: GPS interpolado → evidência → fila. */
    private fun registrarEvento(evento: ConfirmedEvent) {
        // Posição no instante da melhor detecção, interpolada no track.
        val gps = gpsTrack.posicaoEm(evento.deteccao.tsFrame)
        if (gps == null) {
            DiagnosticoLog.registrar(
                etapa = "GPS",
                detalhe = "FALHOU: sem posição interpolada para tsFrame=${evento.deteccao.tsFrame}"
            )
            return
        }
        if (gps.qualidade == LocationQuality.RUIM) {
            DiagnosticoLog.registrar(
                etapa = "GPS",
                detalhe = "FALHOU: qualidade RUIM (lat=${gps.lat} lon=${gps.lon})"
            )
            return
        }
        DiagnosticoLog.registrar(
            etapa = "GPS",
            detalhe = "lat=${gps.lat} lon=${gps.lon} qualidade=${gps.qualidade}"
        )
        appScope.launch {
            // Evidência: captura o frame agora.
            val jpeg = camera.capturar()
            if (jpeg == null) {
                DiagnosticoLog.registrar(etapa = "EVIDENCE", detalhe = "FALHOU: captura retornou null")
                return@launch
            }
            DiagnosticoLog.registrar(etapa = "EVIDENCE", detalhe = "${jpeg.size} bytes")
            // O impacto pode chegar um pouco DEPOIS da confirmação: espera a
            // janela [visto, visto + JANELA_IMPACTO_MS] se completar.
            val agora = System.currentTimeMillis()
            // Example: confirmadoTs = 10_000 and the capture finishes at 10_300, so this waits
            // 600 ms before reading the window. If the capture ends after 10_900 the result is
            // zero or negative and there is no wait.
            val aguardar = (evento.confirmadoTs + JANELA_IMPACTO_MS) - agora
            if (aguardar > 0) delay(aguardar)
            val peak = janelaImpacto.picoEntre(
                evento.confirmadoTs,
                evento.confirmadoTs + JANELA_IMPACTO_MS
            )
            // Código sequencial da ocorrência pelo prefixo da categoria.
            val codigo = prefs.proximoCodigoOcorrencia(evento.categoria.codigoPrefixo)
            // "impacto" quando o acelerômetro também registrou pico na janela;
            // "visual" = a câmera viu sozinha. Posição e tempo são os do tsFrame
            // da melhor detecção, não os do momento da captura.
            val meta = PendingPhotoMeta(
                lat = gps.lat,
                lon = gps.lon,
                ts = evento.deteccao.tsFrame,
                origem = if (peak > 0f) "impacto" else "visual",
                codigo = codigo
            )
            DiagnosticoLog.registrar(
                etapa = "OCCURRENCE",
                detalhe = "codigo=$codigo categoria=${evento.categoria.chave} " +
                    "origem=${meta.origem} severidade=${"%.2f".format(evento.scoreSeveridade)}"
            )
            PhotoQueue.enqueue(applicationContext, jpeg, meta)
            DiagnosticoLog.registrar(etapa = "QUEUE", detalhe = "enfileirado")
            PipelineStats.ocorrenciaRegistrada(codigo, evento.categoria, evento.caixa, evento.confirmadoTs)
            state.setFotoVisual(evento.confianca)
        }
    }

    /**
     * Mantém o [GpsTrack] alimentado com cada fix e repassa a velocidade atual
     * à câmera.
     */
    private fun alimentarGpsTrack() {
        // Runs in lifecycleScope and is launched once per real-time camera start.
        lifecycleScope.launch {
            locationProvider.location.collect { loc ->
                if (loc == null) return@collect
                camera.velocidadeMs = loc.speed
                gpsTrack.adicionar(GpsSample(
                    ts           = loc.time,
                    lat          = loc.latitude,
                    lon          = loc.longitude,
                    accuracyM    = if (loc.hasAccuracy()) loc.accuracy else 999f,
                    speedMs      = loc.speed,
                    bearingDeg   = if (loc.hasBearing()) loc.bearing else 0f,
                    altitudeM    = if (loc.hasAltitude()) loc.altitude else null,
                ))
            }
        }
    }

    private fun stopMeasurement() {
        // Cleared first so no impact callback enqueues or photographs while the rest is being torn
        // down.
        sensorCollector.onImpacto = null
        rastreador?.limpar()
        rastreador = null
        gpsTrack.limpar()
        janelaImpacto.limpar()
        camera.parar()
        sensorCollector.stop()
        locationProvider.stop()
        state.setRunning(false)
        // Ao parar, se o upload estiver habilitado, pede o envio respeitando a
        // opção de só Wi-Fi.
        val contexto = applicationContext
        appScope.launch {
            if (!prefs.uploadEnabled.first()) return@launch
            UploadScheduler.uploadNow(contexto, prefs.wifiOnly.first())
        }
        // Removes the notification before stopSelf. The upload request above runs in appScope,
        // independent of this lifecycle.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // Recreated on every call; registering an existing channel id does not duplicate it.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
        manager.createNotificationChannel(channel)

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_START = "br.com.cyrivio.START"
        const val ACTION_STOP = "br.com.cyrivio.STOP"

        const val CHANNEL_ID = "measurement_channel"
        /**
         * Shared by both startForeground calls so they update the same notification.
         */
        const val NOTIFICATION_ID = 1001

        /**
         * Janela, a partir do último instante em que o evento foi visto, na qual
         * um pico de vibração conta como impacto do evento.
         */
        const val JANELA_IMPACTO_MS = 900L

        /** Estado da medição observado pela interface. */
        val state = MeasurementState()
    }
}
