/*
 * Feeds one EventTracker a scripted run of frame times and checks when per-frame pothole
 * detections become confirmed events and how many tracks stay open; each step depends on the state
 * the earlier steps left.
 */
package br.com.cyrivio.urbanvision

import org.junit.Assert.assertEquals
import org.junit.Test

/** The tracker's confirmation rule, which turns per-frame detections into confirmed potholes. */
class EventTrackerTest {
    private val tracker = EventTracker()

    /** A pothole box that drifts down the scene frame by frame, as it does while driving. */
    private fun caixa(passo: Int) = BoundingBox(0.4f, 0.70f + passo * 0.01f, 0.6f, 0.80f + passo * 0.01f)

    /** Events confirmed at each frame time, one detection of [confianca] a frame. */
    private fun quadros(confianca: Float, vararg ts: Long) = ts.mapIndexed { i, t ->
        tracker.processar(listOf(RawDetection(UrbanCategory.BURACO, confianca, caixa(i), t, 0.5f)), t)
    }

    @Test
    fun confirmaNoTerceiroAcertoUmaVezComExpiracaoECooldown() {
        // Below 0.45 nothing is tracked.
        assertEquals(listOf(0, 0, 0), quadros(0.44f, 0, 100, 200).map { it.size })
        assertEquals(0, tracker.tracksAtivos)

        // A far box in the same frame opens its own track instead of joining.
        tracker.processar(listOf(RawDetection(UrbanCategory.BURACO, 0.9f, BoundingBox(0f, 0f, 0.1f, 0.1f), 250, 0.5f)), 250)
        // The third overlapping hit confirms, once; the event keeps the first (best) evidence.
        val eventos = quadros(0.8f, 300, 400, 500, 600)
        // Each quadros call restarts the box index at 0, so these four boxes step from 0.70–0.80
        // down to 0.73–0.83 and keep overlapping one another.
        assertEquals(listOf(0, 0, 1, 0), eventos.map { it.size })
        val e = eventos[2].single()
        assertEquals(3, e.frames)
        assertEquals(300L, e.deteccao.tsFrame)
        assertEquals(500L, e.confirmadoTs)
        // The far box from 250 is still open at 600, having been unseen for only 350 ms. Next,
        // 2200 − 600 = 1600 ms exceeds 1.5 s, so both tracks drop, and 2400 − 500 = 1900 ms is
        // inside the cooldown. Then 8800 − 500 = 8300 ms is past it, which also requires the
        // suppressed repeat at 2400 not to restart the window.
        assertEquals(2, tracker.tracksAtivos)

        // Unseen for more than 1.5 s the tracks expire; the same place confirmed again within 8 s
        // of the last confirmation is suppressed.
        assertEquals(listOf(0, 0, 0), quadros(0.8f, 2200, 2300, 2400).map { it.size })
        // After 8 s it counts again.
        assertEquals(listOf(0, 0, 1), quadros(0.8f, 8600, 8700, 8800).map { it.size })
    }
}
