package br.com.cyrivio.data.remote

/** Um local encontrado pela busca: nome completo e coordenadas. */
data class PlaceResult(val name: String, val lat: Double, val lon: Double)
