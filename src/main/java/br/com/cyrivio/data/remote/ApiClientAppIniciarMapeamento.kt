/*
 * Posts a start-mapping request carrying the chosen type and device id with a bearer token, and
 * turns the JSON reply into a FrotaRegistro. The blocking OkHttp call runs on the IO dispatcher,
 * so callers suspend instead of blocking their own thread.
 */
package br.com.cyrivio.data.remote

import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun appIniciarMapeamentoRequest(
    tipo: String,
    deviceId: String,
    token: String,
    api: ApiClient,
): FrotaRegistro = withContext(Dispatchers.IO) {
    val corpo = api.gson.toJson(
        mapOf(
            "tipo" to tipo,
            "deviceId" to deviceId,
        ),
    )
    val req = Request.Builder()
        .url("${ApiClient.BASE_URL}/api/v1/app/mapeamento/iniciar")
        .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@servidor.example)")
        .header("Authorization", "Bearer $token")
        .post(corpo.toRequestBody(ApiClient.JSON))
        .build()
    // The body is read before any status check so its text can feed the error detail, and use
    // closes the response on every path, including the throws.
    api.http.newCall(req).execute().use { resp ->
        val txt = resp.body?.string() ?: "{}"
        // This is checked before isSuccessful, so a 401 raises its own exception instead of a
        // generic IOException.
        if (resp.code == 401) throw SessaoExpiradaException()
        if (!resp.isSuccessful) {
            throw IOException(api.detalhe(txt, "Falha ao iniciar: HTTP ${resp.code}"))
        }
        val obj = JsonParser.parseString(txt).asJsonObject
        // Missing fields fall back: tipo to the requested type, rotulo to "Veículo", and the
        // others to empty strings. An absent body is read as "{}", which yields all defaults.
        FrotaRegistro(
            tipo = obj.get("tipo")?.asString ?: tipo,
            prefixo = obj.get("prefixo")?.asString ?: "",
            municipio = obj.get("municipio")?.asString ?: "",
            rotulo = obj.get("rotulo")?.asString ?: "Veículo",
        )
    }
}
