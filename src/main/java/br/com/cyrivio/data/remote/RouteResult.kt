/*
 * Holds a route's coordinate pairs together with its distance and duration.
 */
package br.com.cyrivio.data.remote

data class RouteResult(
    val points: List<Pair<Double, Double>>,
    val distanceM: Double,
    val durationS: Double
)
