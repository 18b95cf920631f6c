/*
 * Uploads a batch of comfort readings as one JSON POST on the IO dispatcher and returns the count
 * the server reports as accepted. The body is built from nested maps that Gson serialises, and a
 * failed HTTP status raises IOException.
 */
package br.com.cyrivio.data.remote

import br.com.cyrivio.data.local.entity.ComfortReadingEntity
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Envia as medições ao servidor em JSON e retorna quantas foram aceitas
 * (campo "accepted" da resposta; 0 quando ausente).
 */
internal suspend fun uploadReadingsRequest(deviceId: String, readings: List<ComfortReadingEntity>, api: ApiClient): Int =
    withContext(Dispatchers.IO) {
        // The map keys become the JSON field names the server reads. An empty readings list still
        // sends a request, with an empty array.
        val payload = mapOf(
            "deviceId" to deviceId,
            "appVersion" to ApiClient.APP_VERSION,
            "readings" to readings.map {
                mapOf(
                    "ts" to it.timestamp,
                    "lat" to it.latitude,
                    "lon" to it.longitude,
                    "speedMs" to it.speedMs,
                    "score" to it.comfortScore,
                    "confidence" to it.confidenceScore,
                )
            },
        )
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/v1/measurements")
            .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@servidor.example)")
            .post(api.gson.toJson(payload).toRequestBody(ApiClient.JSON))
            .build()
        api.http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Upload falhou: HTTP ${resp.code}")
            // A missing body becomes "{}", so the count falls back to 0. A body that isn't a JSON
            // object makes asJsonObject throw.
            val body = resp.body?.string() ?: "{}"
            // The count can be lower than readings.size, for example 3 of 5 accepted.
            JsonParser.parseString(body).asJsonObject.get("accepted")?.asInt ?: 0
        }
    }
