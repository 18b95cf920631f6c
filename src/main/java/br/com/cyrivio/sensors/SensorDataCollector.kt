package br.com.cyrivio.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Coleta dados do acelerômetro e os agrupa em janelas de análise.
 *
 * Acelerômetro a ~50 Hz ([AlgorithmConfig.SENSOR_DELAY_US]).
 * Acesso concorrente à janela é sincronizado (a coleta e a leitura da janela podem rodar
 * em threads diferentes).
 *
 * Aplica um filtro low-pass para estimar a gravidade e armazena a aceleração linear
 * (bruta menos gravidade) por eixo.
 */

@Singleton
class SensorDataCollector @Inject constructor(
    @param:ApplicationContext private val context: Context
) : SensorEventListener {

    // Chamado (na thread do sensor) com o pico quando o detector sinaliza um impacto.
    // Esta classe só sinaliza o impacto; a ação cabe a quem registra o callback.
    var onImpacto: ((Float) -> Unit)? = null

    private val sensorManager = context.getSystemService(SensorManager::class.java)
    /**
     * Null on devices without an accelerometer. start then registers nothing and no windows fill.
     */
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    // Gravity filter (low-pass): isola a gravidade para subtrair do sinal bruto
    private val gravity = FloatArray(3)

    // Buffer de amostras LINEARES (gravidade subtraída) da janela corrente (float[3] x,y,z)
    private val windowSamples = mutableListOf<FloatArray>()
    private val lock = Any()

    // Detector de impacto (pico saliente por amostra, cooldown + limiar).
    private val impacto = ImpactDetector()

    fun isAvailable(): Boolean = accelerometer != null

    fun start() {
        // Starting from zero gravity, the first samples keep most of gravity. The leftover shrinks
        // by 0.8 per sample (about 1% after 20), and that transient enters the window and the
        // detector baseline. The warm-up keeps it from triggering.
        gravity.fill(0f)
        impacto.reset()
        synchronized(lock) { windowSamples.clear() }
        // Período explícito de 20 ms (~50 Hz)
        if (accelerometer != null) {
            // The period in microseconds is only a hint to SensorManager. Events may arrive faster
            // or slower than 50 Hz.
            sensorManager.registerListener(this, accelerometer, AlgorithmConfig.SENSOR_DELAY_US)
        }
    }

    /**
     * Para a coleta e descarta as amostras pendentes.
     */
    fun stop() {
        sensorManager.unregisterListener(this)
        synchronized(lock) { windowSamples.clear() }
    }

    /**
     * Retorna as amostras coletadas desde a chamada anterior e reseta o buffer interno.
     */
    fun getWindowAndReset(): List<FloatArray> = synchronized(lock) {
        // toList copies only the list. Each sample array is created fresh per event and never
        // changed afterwards, so it is shared with the caller without a deep copy.
        val copy = windowSamples.toList()
        windowSamples.clear()
        copy
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return

        // 1/(1 − 0.8) ≈ 5 samples, so the gravity estimate follows orientation changes in about
        // 0.1 s at 50 Hz.
        val alpha = AlgorithmConfig.GRAVITY_FILTER_ALPHA

        // Atualiza estimativa da gravidade (low-pass)
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0]
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1]
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2]

        // Aceleração linear = bruta - gravidade
        val linear = floatArrayOf(
            event.values[0] - gravity[0],
            event.values[1] - gravity[1],
            event.values[2] - gravity[2],
        )

        // The lock covers only the buffer. The gravity estimate and the detector are updated
        // outside it.
        synchronized(lock) { windowSamples.add(linear) }

        // The cooldown is measured in wall-clock milliseconds from System.currentTimeMillis.
        if (impacto.onSample(linear[2], System.currentTimeMillis())) {
            onImpacto?.invoke(impacto.ultimoPico)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
