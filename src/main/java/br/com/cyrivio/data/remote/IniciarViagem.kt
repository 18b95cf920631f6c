/*
 * Starts a driver's trip by posting the device id, operation code and prefix as JSON, blocking on
 * the IO dispatcher. It returns the line label built from the reply. A 401 reply and any other
 * failed status both throw IOException, each with its own message.
 */
package br.com.cyrivio.data.remote

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Motorista inicia viagem com código de operação e prefixo.
// Retorna "codigo · nome" da linha.
internal suspend fun iniciarViagemRequest(deviceId: String, codigo: String, prefixo: String, api: ApiClient): String =
    withContext(Dispatchers.IO) {
        // The code is trimmed and upper-cased, but the prefix is only trimmed, so a code of " ab12
        // " goes out as "AB12".
        val payload = mapOf(
            "deviceId" to deviceId,
            "codigoOperacao" to codigo.trim().uppercase(),
            "prefixo" to prefixo.trim(),
        )
        val json = api.gson.toJson(payload)
        val req = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/v1/transporte/viagem")
            .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@mail.example)")
            .post(json.toRequestBody(ApiClient.JSON))
            .build()
        api.http.newCall(req).execute().use { resp ->
            if (resp.code == 401) throw IOException("Código de operação inválido")
            if (!resp.isSuccessful) throw IOException("Falha ao iniciar: HTTP ${resp.code}")
            val text = resp.body?.string() ?: "{}"
            val obj = JsonParser.parseString(text).asJsonObject
            // If the reply has no "linha" object, or the body is absent and parsed as "{}", the
            // call still returns " · " with both sides empty.
            val linha: JsonObject? = obj.getAsJsonObject("linha")
            val cod = linha?.get("codigo")?.asString ?: ""
            val nome = linha?.get("nome")?.asString ?: ""
            return@withContext "$cod · $nome"
        }
    }
