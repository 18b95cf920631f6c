/*
 * Asks the trip endpoint to close the trip for a device by posting deviceId with encerrar set to
 * true, without an auth header. Only the status is used: the reply body is never read, and any
 * non-2xx status throws an IOException that contains the code.
 */
package br.com.cyrivio.data.remote

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun encerrarViagemRequest(deviceId: String, api: ApiClient): Unit =
    withContext(Dispatchers.IO) {
        val corpo = api.gson.toJson(mapOf("deviceId" to deviceId, "encerrar" to true))
        val req = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/v1/transporte/viagem")
            .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@servidor.example)")
            .post(corpo.toRequestBody(ApiClient.JSON))
            .build()
        api.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IOException("Falha ao encerrar: HTTP ${resp.code}")
            }
        }
    }
