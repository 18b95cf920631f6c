/*
 * Sends a bus position, including the speedMs value, to the transport position endpoint on the IO
 * dispatcher, without an auth header. The fleet sender treats a 404 as the non-throwing failure,
 * while this one treats a 409 that way; all other non-2xx statuses throw.
 */
package br.com.cyrivio.data.remote

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Envia posição GPS de ônibus. Retorna false quando o servidor responde 409.
 */
internal suspend fun enviarPosicaoOnibusRequest(
    deviceId: String,
    lat: Double,
    lon: Double,
    speedMs: Float,
    api: ApiClient,
): Boolean = withContext(Dispatchers.IO) {
        val corpo = api.gson.toJson(
            mapOf(
                "deviceId" to deviceId,
                "lat" to lat,
                "lon" to lon,
                "speedMs" to speedMs,
            ),
        )
        val req = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/v1/transporte/posicao")
            .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@servidor.example)")
            .post(corpo.toRequestBody(ApiClient.JSON))
            .build()
        // return@use exits only the lambda, so its false becomes the function's result after use
        // closes the response.
        api.http.newCall(req).execute().use { resp ->
            if (resp.code == 409) return@use false
            if (!resp.isSuccessful) {
                throw IOException("Falha no envio: HTTP ${resp.code}")
            }
            true
        }
    }
