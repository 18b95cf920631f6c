/*
 * Registers this device under a fleet phone number by posting JSON, blocking on the IO dispatcher.
 * It maps the reply into a FrotaRegistro. A 404 means the phone is not on file, and any other
 * failed status also throws IOException.
 */
package br.com.cyrivio.data.remote

import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun registrarFrotaRequest(telefone: String, deviceId: String, api: ApiClient): FrotaRegistro =
    withContext(Dispatchers.IO) {
        // Only digits are kept, so "(11) 2345-6789" is sent as "1123456789".
        val tel = telefone.filter { it.isDigit() }
        val payload = mapOf("telefone" to tel, "deviceId" to deviceId)
        val json = api.gson.toJson(payload)
        val req = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/v1/frota/registrar")
            .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@mail.example)")
            .post(json.toRequestBody(ApiClient.JSON))
            .build()
        api.http.newCall(req).execute().use { resp ->
            if (resp.code == 404) throw IOException("Telefone não cadastrado pela secretaria")
            if (!resp.isSuccessful) throw IOException("Falha ao registrar: HTTP ${resp.code}")
            val text = resp.body?.string() ?: "{}"
            val o = JsonParser.parseString(text).asJsonObject
            // Missing fields fall back to defaults: "viatura" for tipo, "Veículo" for rotulo, and
            // empty strings for prefixo and municipio. An absent body parses as "{}" and gets
            // every default.
            return@withContext FrotaRegistro(
                tipo = o["tipo"]?.asString ?: "viatura",
                prefixo = o["prefixo"]?.asString ?: "",
                municipio = o["municipio"]?.asString ?: "",
                rotulo = o["rotulo"]?.asString ?: "Veículo",
            )
        }
    }
