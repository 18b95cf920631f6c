/*
 * Posts a device's latitude and longitude to the fleet position endpoint on the IO dispatcher,
 * without an auth header, and returns true when the server accepts them.
 */
package br.com.cyrivio.data.remote

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun enviarPosicaoFrotaRequest(deviceId: String, lat: Double, lon: Double, api: ApiClient): Boolean =
    withContext(Dispatchers.IO) {
        val corpo = api.gson.toJson(
            mapOf(
                "deviceId" to deviceId,
                "lat" to lat,
                "lon" to lon,
            ),
        )
        val req = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/v1/frota/posicao")
            .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@servidor.example)")
            .post(corpo.toRequestBody(ApiClient.JSON))
            .build()
        api.http.newCall(req).execute().use { resp ->
            if (resp.code == 404) return@use false
            if (!resp.isSuccessful) {
                throw IOException("Falha no envio: HTTP ${resp.code}")
            }
            true
        }
    }
