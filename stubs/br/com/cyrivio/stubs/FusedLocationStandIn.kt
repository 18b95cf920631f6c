// Stand-in for Google Play services' fused location provider, which does not run under Robolectric.
// A Robolectric shadow of LocationServices hands the app a FusedLocationProviderClient that delivers
// fixes along a track that the run gives (FusedLocationStandIn.track, or the system property
// cyrivio.gps.track = "lat,lon[,speedMs];lat,lon[,speedMs];..."), one fix per requested interval.
// After the last point it keeps reporting the last point. Only the calls the app makes are answered.
package br.com.cyrivio.stubs

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object FusedLocationStandIn {
    /** Points of the track: latitude, longitude and, optionally, speed in m/s. */
    @Volatile var track: List<DoubleArray> = parse(System.getProperty("cyrivio.gps.track").orEmpty())

    private var index = 0
    private val running = mutableMapOf<LocationCallback, Runnable>()

    fun parse(spec: String): List<DoubleArray> =
        spec.split(';').filter { it.isNotBlank() }.map { p -> p.split(',').map { it.trim().toDouble() }.toDoubleArray() }

    /** The fix at the current point of the track, or null when no track was given. */
    fun fixAtCurrentPoint(): Location? {
        val pts = track
        if (pts.isEmpty()) return null
        val p = pts[minOf(index, pts.size - 1)]
        return Location("fused").apply {
            latitude = p[0]
            longitude = p[1]
            if (p.size > 2) speed = p[2].toFloat()
            // Accuracy is always 5 m here, unlike the fused provider, whose accuracy varies with
            // its sources.
            accuracy = 5f
            time = System.currentTimeMillis()
        }
    }

    /** Starts over at the first point and forgets every listener (between tests). */
    fun reset() {
        running.clear()
        index = 0
    }

    val client: FusedLocationProviderClient = Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader,
        arrayOf(FusedLocationProviderClient::class.java),
    ) { _, method, args ->
        when (method.name) {
            "requestLocationUpdates" -> {
                // Only the request's interval is used, and its priority and other settings are
                // ignored. No location permission is checked, where Play services throws
                // SecurityException without one.
                val request = args[0] as LocationRequest
                val callback = args[1] as LocationCallback
                val handler = Handler(args.getOrNull(2) as? Looper ?: Looper.getMainLooper())
                val tick = object : Runnable {
                    override fun run() {
                        if (running[callback] !== this) return
                        fixAtCurrentPoint()?.let { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        index++
                        handler.postDelayed(this, request.intervalMillis)
                    }
                }
                running[callback] = tick
                handler.post(tick)
                Tasks.forResult<Void>(null)
            }
            "removeLocationUpdates" -> { running.remove(args[0]); Tasks.forResult<Void>(null) }
            "getLastLocation", "getCurrentLocation" -> Tasks.forResult(fixAtCurrentPoint())
            "hashCode" -> System.identityHashCode(this)
            "equals" -> false
            "toString" -> "FusedLocationStandIn"
            else -> throw UnsupportedOperationException("stand-in: ${method.name} is not called by the app")
        }
    } as FusedLocationProviderClient
}

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @Implementation
        @JvmStatic
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FusedLocationStandIn.client
    }
}
