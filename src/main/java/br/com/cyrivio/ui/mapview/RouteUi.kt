package br.com.cyrivio.ui.mapview

import android.graphics.Bitmap
import br.com.cyrivio.domain.model.ComfortLevel

/** Uma rota calculada, com o conforto do seu trajeto. Pontos são pares (lat, lon). */
data class RouteUi(
    val segments: List<RouteSegment>,
    val points: List<Pair<Double, Double>>,
    val distanceM: Double,
    val durationS: Double,
    val pctComfortable: Int,
    val pctModerate: Int,
    val pctUncomfortable: Int,
    val pctUnknown: Int,
    /** Índice de conforto 0..100; null quando pouco do trajeto é conhecido. */
    val comfortIndex: Int?,
    /** Pontos de atenção: meio de cada trecho desconfortável. */
    val attention: List<Pair<Double, Double>>,
)

/** Trecho contíguo de um só nível de conforto. Pontos são pares (lat, lon). */
data class RouteSegment(
    val level: ComfortLevel,
    val points: List<Pair<Double, Double>>,
)

/** Card de Street View de um ponto marcado; a imagem chega depois (`loading`). */
data class StreetViewUi(
    val lat: Double,
    val lon: Double,
    val level: ComfortLevel,
    val loading: Boolean = true,
    val bitmap: Bitmap? = null,
    val date: String? = null,
)
