/*
 * Gives each Robolectric test a fresh server and device state. StandIns is a JUnit rule: before()
 * starts a StubServer, points the three host system properties at its URL, empties the
 * FusedLocationStandIn and CameraStandIn state, then calls freshProcess(). after() unbinds the
 * camera and closes the server. freshProcess() resets JVM-wide statics by reflection and marks the
 * active network as validated, so tests that need no server can call it on its own.
 */
package br.com.cyrivio

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.FileProvider
import androidx.work.impl.WorkManagerImpl
import br.com.cyrivio.stubs.CameraStandIn
import br.com.cyrivio.stubs.FusedLocationStandIn
import br.com.cyrivio.stubs.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the stand-in server, points the app's three hosts at it (the settings ApiClient reads) and
 * clears the location and camera stand-ins and the process-wide statics.
 */
class StandIns : ExternalResource() {
    /**
     * Set in before(), so reading it before the rule has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        // All three hosts get the same base URL, so one server answers the API, place-search and
        // routing calls alike.
        for (host in listOf("cyrivio.baseUrl", "cyrivio.nominatimUrl", "cyrivio.osrmUrl")) {
            System.setProperty(host, server.baseUrl)
        }
        FusedLocationStandIn.reset()
        FusedLocationStandIn.track = emptyList()
        CameraStandIn.unbindAll()
        CameraStandIn.frames = emptyList()
        freshProcess()
    }

    override fun after() {
        // Unbinds again so that a test which bound the camera leaves nothing bound for the next
        // one.
        CameraStandIn.unbindAll()
        server.close()
    }
}

/**
 * Statics that outlive an earlier test's app in this JVM start afresh, as in a new process: FileProvider's
 * roots (an old cache dir) and WorkManager's singleton (the app's own configuration starts it on demand).
 * The network is up and validated, which WorkManager's CONNECTED constraint asks for.
 */
fun freshProcess() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // With both WorkManagerImpl singletons nulled, the next WorkManager.getInstance builds one for
    // the current test's application.
    for (field in listOf("sDefaultInstance", "sDelegatedInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    // The capabilities go on whatever network is currently active, so the app sees that network as
    // having internet and being validated.
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}
