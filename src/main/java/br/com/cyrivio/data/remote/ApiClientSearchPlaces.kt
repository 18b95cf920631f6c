/*
 * Runs an address search against the Nominatim service, restricted to Brazil and at most six
 * results, on the IO dispatcher. It turns the JSON array reply into PlaceResult items, and a
 * failed HTTP status raises IOException.
 */
package br.com.cyrivio.data.remote

import com.google.gson.JsonParser
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Busca de endereços via Nominatim (OpenStreetMap), limitada ao Brasil.
 * Itens sem nome ou com coordenadas inválidas são descartados.
 */
internal suspend fun searchPlacesRequest(query: String, api: ApiClient): List<PlaceResult> = withContext(Dispatchers.IO) {
    // Encoding keeps spaces and accents in the query from breaking the URL; for example, "Rua A"
    // becomes "Rua+A".
    val encoded = URLEncoder.encode(query, "UTF-8")
    val url = "${ApiClient.NOMINATIM_URL}/search" +
        "?format=jsonv2&countrycodes=br&limit=6&accept-language=pt-BR&q=$encoded"
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@servidor.example)")
        .build()
    api.http.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("Nominatim falhou: HTTP ${resp.code}")
        val body = resp.body?.string() ?: "[]"
        // asJsonArray throws if the reply is a JSON object rather than an array.
        val arr = JsonParser.parseString(body).asJsonArray
        arr.mapNotNull { el ->
            val o = el.asJsonObject
            val name = o.get("display_name")?.asString ?: return@mapNotNull null
            val lat = o.get("lat")?.asString?.toDoubleOrNull() ?: return@mapNotNull null
            val lon = o.get("lon")?.asString?.toDoubleOrNull() ?: return@mapNotNull null
            PlaceResult(name, lat, lon)
        }
    }
}
