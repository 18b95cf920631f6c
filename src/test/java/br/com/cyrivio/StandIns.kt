package br.com.cyrivio

import br.com.cyrivio.stubs.CameraStandIn
import br.com.cyrivio.stubs.FusedLocationStandIn
import br.com.cyrivio.stubs.StubServer
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in server, points the app's three hosts at it (the settings ApiClient reads) and
 * clears the location and camera stand-ins.
 */
class StandIns : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer().start()
        for (host in listOf("cyrivio.baseUrl", "cyrivio.nominatimUrl", "cyrivio.osrmUrl")) {
            System.setProperty(host, server.baseUrl)
        }
        FusedLocationStandIn.reset()
        FusedLocationStandIn.track = emptyList()
        CameraStandIn.unbindAll()
        CameraStandIn.frames = emptyList()
    }

    override fun after() {
        CameraStandIn.unbindAll()
        server.close()
    }
}
