/*
 * Asks the OSRM routing service for driving routes between two points, blocking on the IO
 * dispatcher, and turns up to three of them into RouteResult values with (lat, lon) points,
 * distance and duration. A failed HTTP status throws IOException, while an empty body or a code
 * other than "Ok" gives an empty list.
 */
package br.com.cyrivio.data.remote

import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// Devolve até 3 rotas; alternatives=true pede ao OSRM rotas alternativas.
internal suspend fun fetchRoutesRequest(
    fromLon: Double, fromLat: Double, toLon: Double, toLat: Double, api: ApiClient,
): List<RouteResult> = withContext(Dispatchers.IO) {
    // OSRM takes lon,lat order in the path, so each longitude comes before its latitude;
    // overview=full and geometries=geojson ask for the whole line as a coordinate array.
    val url = "${ApiClient.OSRM_URL}/route/v1/driving/" +
        "$fromLon,$fromLat;$toLon,$toLat?overview=full&geometries=geojson&alternatives=true"
    val req = Request.Builder().url(url)
        .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@mail.example)").build()
    api.http.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("OSRM falhou: HTTP ${resp.code}")
        val body = resp.body?.string() ?: return@withContext emptyList()
        val root = JsonParser.parseString(body).asJsonObject
        // Any code other than "Ok" ends in an empty list rather than an exception.
        if (root["code"]?.asString != "Ok") return@withContext emptyList()
        val arr = root.getAsJsonArray("routes")
        return@withContext arr.take(3).map { el ->
            val o = el.asJsonObject
            val coords = o.getAsJsonObject("geometry").getAsJsonArray("coordinates")
            RouteResult(
                // GeoJSON traz [lon, lat]; aqui vira (lat, lon)
                points = coords.map { c ->
                    val lonLat = c.asJsonArray
                    lonLat[1].asDouble to lonLat[0].asDouble
                },
                distanceM = o["distance"].asDouble,
                durationS = o["duration"].asDouble,
            )
        }
    }
}
