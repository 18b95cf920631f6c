package br.com.cyrivio.location

import android.content.Context
import android.location.Location
import android.os.Looper
import br.com.cyrivio.sensors.AlgorithmConfig
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Singleton
class LocationProvider @Inject constructor(
    @ApplicationContext private val context: Context,
    private val fusedLocationClient: FusedLocationProviderClient
) {
    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location

    val currentLocation: Location?
        get() = _location.value

    // Contagem de usos: o GPS é ligado pelo PRIMEIRO uso e desligado só quando o
    // ÚLTIMO libera.
    private var usos = 0

    private val locationRequest: LocationRequest = LocationRequest.Builder(
        Priority.PRIORITY_HIGH_ACCURACY,
        AlgorithmConfig.LOCATION_INTERVAL_MS
    ).build()

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            val anterior = _location.value
            // Sem velocidade reportada (ou zero), deriva-se do deslocamento entre
            // fixações próximas. Se o aparelho reporta velocidade não-zero, ela prevalece.
            val velocidadeReportada = loc.hasSpeed() && loc.speed != 0f
            if (!velocidadeReportada && anterior != null) {
                val dtMs = loc.time - anterior.time
                // Speed is derived only for fixes 1 ms to 3 s apart and at least 3 m apart. For
                // example, 12 m in 1000 ms gives 12 m/s. Otherwise the reported speed, possibly
                // zero, is kept.
                if (dtMs in 1..3000) {
                    val distanciaM = loc.distanceTo(anterior)
                    if (distanciaM >= 3f) {
                        // This mutates the Location from the result before publishing it.
                        loc.speed = distanciaM / (dtMs / 1000f)
                    }
                }
            }
            _location.value = loc
        }
    }

    @Synchronized
    fun start() {
        usos++
        if (usos > 1) return // já está rodando
        // Callbacks run on the main looper, so the callback writes _location only on the main
        // thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, callback, Looper.getMainLooper())
    }

    @Synchronized
    fun stop() {
        // The guard stops an unmatched stop from making the count negative. That call still
        // removes updates and clears the fix.
        if (usos > 0) usos--
        if (usos > 0) return // ainda há quem dependa do GPS
        fusedLocationClient.removeLocationUpdates(callback)
        // Descarta a última fixação para que não se use uma coordenada antiga.
        _location.value = null
    }

    /** Se há fixação recente (< 5 s) no provedor. */
    fun isLocationFresh(): Boolean {
        val loc = _location.value ?: return false
        // This compares the fix's own time with the wall clock. It is false after stop, because
        // stop clears the fix.
        return System.currentTimeMillis() - loc.time < AlgorithmConfig.LOCATION_STALENESS_MS
    }
}
