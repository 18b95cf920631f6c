/*
 * Sorts comfort readings by timestamp and cuts them into trips wherever consecutive readings are
 * over 2 minutes or over 500 m apart. Each trip is cut into blocks in which every reading keeps
 * the previous reading's comfort level name and lies within 12 points of the block's mean score so
 * far. Each block becomes one Segment with a confidence-weighted score, mean confidence and mean
 * speed, and a stitched, simplified and rounded polyline.
 */
package br.com.cyrivio.sync

import br.com.cyrivio.data.local.entity.ComfortReadingEntity
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Agrupa leituras em segmentos homogêneos por viagem. */
object SegmentBuilder {

    data class Segment(
        val score: Int,
        val confidence: Float,
        val tsStart: Long,
        val tsEnd: Long,
        val readings: Int,
        val speedMs: Float,
        val points: List<Pair<Double, Double>>,   // (lat, lon)
    )

    const val MAX_SCORE_SPREAD   = 12          // medida > 12 pts da média do bloco corta
    const val TRIP_GAP_MS        = 2 * 60_000L // gap > 2min fecha a viagem
    const val TRIP_GAP_M         = 500.0       // pulo espacial > 500m fecha a viagem
    const val SIMPLIFY_TOLERANCE_M = 8.0       // Douglas–Peucker: erro máx em metros
    const val COORD_DECIMALS     = 6           // ~0.1m

    fun build(readings: List<ComfortReadingEntity>): List<Segment> {
        if (readings.isEmpty()) return emptyList()
        val sorted = readings.sortedBy { it.timestamp }

        // 1) separa em viagens contínuas (sem grande pausa no tempo NEM salto espacial)
        val trips = mutableListOf<MutableList<ComfortReadingEntity>>()
        for (r in sorted) {
            val cur = trips.lastOrNull()
            val prev = cur?.lastOrNull()
            // Both gaps are strict: readings exactly 2 minutes or exactly 500 m apart stay in the
            // same trip.
            val gapTempo = prev != null && (r.timestamp - prev.timestamp) > TRIP_GAP_MS
            val gapEspaco = prev != null &&
                distanceM(prev.latitude, prev.longitude, r.latitude, r.longitude) > TRIP_GAP_M
            if (prev == null || gapTempo || gapEspaco) trips += mutableListOf(r) else cur!!.add(r)
        }

        val out = mutableListOf<Segment>()
        for (trip in trips) {
            // 2) quebra a viagem em blocos homogêneos (nível + score estável)
            val blocos = mutableListOf<MutableList<ComfortReadingEntity>>()
            for (r in trip) {
                val cur = blocos.lastOrNull()
                // The level is compared with the last reading only, but the spread is compared
                // with the mean of the whole block: with scores 70 and 80 (mean 75), 87 joins and
                // 88 opens a new block.
                val ok = cur != null &&
                    cur.last().comfortLevelName == r.comfortLevelName &&
                    abs(r.comfortScore - cur.sumOf { it.comfortScore } / cur.size) <= MAX_SCORE_SPREAD
                if (!ok) blocos += mutableListOf(r) else cur!!.add(r)
            }

            // 3) cada bloco vira um segmento, COM 1 ponto de costura nos limites de bloco
            for ((i, bloco) in blocos.withIndex()) {
                var pts = bloco.map { it.latitude to it.longitude }
                // costura: acrescenta o ponto médio da junção com o bloco vizinho
                if (i > 0) pts = listOf(midpoint(blocos[i - 1].last(), bloco.first())) + pts
                if (i < blocos.size - 1) pts = pts + listOf(midpoint(bloco.last(), blocos[i + 1].first()))

                // Clamping the weight sum avoids dividing by zero when all confidences are zero.
                // Example: scores 80 at confidence 1.0 and 60 at 0.5 give 110 / 1.5 = 73.3, stored
                // as 73, with confidence 0.75.
                val somaConf = bloco.sumOf { it.confidenceScore.toDouble() }.coerceAtLeast(1e-3)
                val score = bloco.sumOf { it.comfortScore.toDouble() * it.confidenceScore } / somaConf
                out += Segment(
                    score = score.toInt().coerceIn(0, 100),
                    confidence = (somaConf / bloco.size).toFloat().coerceIn(0f, 1f),
                    tsStart = bloco.first().timestamp,
                    tsEnd = bloco.last().timestamp,
                    readings = bloco.size,
                    speedMs = (bloco.sumOf { it.speedMs.toDouble() } / bloco.size).toFloat(),
                    points = arredondar(simplify(pts, SIMPLIFY_TOLERANCE_M)),
                )
            }
        }
        return out
    }

    private fun midpoint(a: ComfortReadingEntity, b: ComfortReadingEntity) =
        ((a.latitude + b.latitude) / 2.0) to ((a.longitude + b.longitude) / 2.0)

    private fun arredondar(pts: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
        var f = 1.0
        // Builds 10^6 by repeated multiplication; 12.3456789 becomes 12345678.9, rounds to
        // 12345679 and returns as 12.345679.
        repeat(COORD_DECIMALS) { f *= 10.0 }
        return pts.map { (lat, lon) -> Math.round(lat * f) / f to Math.round(lon * f) / f }
    }

    // ---------------- Douglas–Peucker (em metros, iterativo) ----------------
    fun simplify(points: List<Pair<Double, Double>>, tolM: Double): List<Pair<Double, Double>> {
        // Two or fewer points have nothing to drop. An explicit stack of index ranges replaces
        // recursion, and both end points are always kept.
        if (points.size <= 2) return points
        val keep = BooleanArray(points.size)
        keep[0] = true; keep[points.size - 1] = true
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(0 to points.size - 1)
        while (stack.isNotEmpty()) {
            val (ini, fim) = stack.removeLast()
            var maxD = 0.0; var idx = -1
            for (k in (ini + 1) until fim) {
                val d = perpendicularDistM(points[k], points[ini], points[fim])
                if (d > maxD) { maxD = d; idx = k }
            }
            // idx stays -1 when the range has no interior points or all of them lie on the chord;
            // otherwise the farthest point is kept and both halves are examined.
            if (idx >= 0 && maxD > tolM) {
                keep[idx] = true
                stack.addLast(ini to idx); stack.addLast(idx to fim)
            }
        }
        return points.filterIndexed { i, _ -> keep[i] }
    }

    /**
     * Projects onto a local flat plane with a at the origin and returns the distance from p to the
     * segment a–b, not to the infinite line.
     */
    private fun perpendicularDistM(p: Pair<Double, Double>, a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        // converte para metros numa projeção plana local (ok para distâncias curtas)
        val lat0 = Math.toRadians((a.first + b.first) / 2.0)
        val kx = 111_320.0 * cos(lat0)   // m por grau de longitude
        val ky = 111_320.0               // ~m por grau de latitude
        val ax = 0.0; val ay = 0.0
        val bx = (b.second - a.second) * kx; val by = (b.first - a.first) * ky
        val px = (p.second - a.second) * kx; val py = (p.first - a.first) * ky
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        if (len2 == 0.0) return sqrt(px * px + py * py)
        // Clamping t makes points beyond either end measure to the nearest end point.
        val t = ((px * dx + py * dy) / len2).coerceIn(0.0, 1.0)
        val cx = ax + t * dx; val cy = ay + t * dy
        return sqrt((px - cx) * (px - cx) + (py - cy) * (py - cy))
    }

    /** Distância Haversine em metros. */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Mean Earth radius in metres, giving the great-circle distance on a sphere.
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sinSq(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sinSq(dLon / 2)
        return 2 * r * asin(sqrt(a))
    }

    private fun sinSq(x: Double): Double {
        val s = sin(x)
        return s * s
    }
}
