/*
 * Serializes a device's aggregated segments into JSON and posts them through the shared
 * ApiClient's OkHttp client and Gson on the IO dispatcher. It returns how many segments the server
 * reports as accepted. A 404 or 405 status becomes ServerSemSegmentosException, and any other
 * non-success status becomes IOException.
 */
package br.com.cyrivio.data.remote

import br.com.cyrivio.sync.SegmentBuilder

import com.google.gson.JsonParser

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Envia segmentos agregados para o backend.
 * Endpoint esperado: POST /api/v1/segments
 */
internal suspend fun uploadSegmentsRequest(
    deviceId: String,
    segments: List<SegmentBuilder.Segment>,
    api: ApiClient
): Int = withContext(Dispatchers.IO) {
    // Each point pair becomes a two-element list, so a pair (a, b) is serialized as the JSON array
    // [a, b].
    val payload = mapOf(
        "deviceId" to deviceId,
        "appVersion" to ApiClient.APP_VERSION,
        "segments" to segments.map { s ->
            mapOf(
                "score" to s.score,
                "confidence" to s.confidence,
                "tsStart" to s.tsStart,
                "tsEnd" to s.tsEnd,
                "readings" to s.readings,
                "speedMs" to s.speedMs,
                "points" to s.points.map { listOf(it.first, it.second) }
            )
        }
    )
    val url = "${ApiClient.BASE_URL}/api/v1/segments"
    val req = Request.Builder()
        .url(url)
        .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: suporte@contato.example)")
        .post(api.gson.toJson(payload).toRequestBody(ApiClient.JSON))
        .build()
    // execute() blocks, which is why this runs on Dispatchers.IO; use closes the response even
    // when an exception is thrown.
    api.http.newCall(req).execute().use { resp ->
        // 404/405: servidor sem suporte ao endpoint de segmentos
        if (resp.code == 404 || resp.code == 405) throw ServerSemSegmentosException()
        if (!resp.isSuccessful) throw IOException("Upload de segmentos falhou: HTTP ${resp.code}")
        // An absent body parses as {}, and a missing "accepted" field then yields 0.
        val body = JsonParser.parseString(resp.body?.string() ?: "{}").asJsonObject
        body.get("accepted")?.asInt ?: 0
    }
}
