/*
 * Sends an e-mail and password to the login endpoint, with no Authorization header, and maps the
 * JSON reply into an AppSessao. The call runs on the IO dispatcher, and any non-2xx status becomes
 * an IOException built from the reply text and a fallback message.
 */
package br.com.cyrivio.data.remote

import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun appLoginRequest(email: String, senha: String, api: ApiClient): AppSessao =
    withContext(Dispatchers.IO) {
        val corpo = api.gson.toJson(
            mapOf(
                "email" to email.trim(),
                "senha" to senha,
            ),
        )
        val req = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/v1/app/login")
            .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@servidor.example)")
            .post(corpo.toRequestBody(ApiClient.JSON))
            .build()
        api.http.newCall(req).execute().use { resp ->
            val txt = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) {
                throw IOException(api.detalhe(txt, "Falha ao entrar: HTTP ${resp.code}"))
            }
            val obj = JsonParser.parseString(txt).asJsonObject
            // A missing token becomes an empty string, so a session object is still returned. A
            // missing e-mail falls back to the one typed, and a missing permissoes array becomes
            // an empty list.
            AppSessao(
                token = obj.get("token")?.asString ?: "",
                nome = obj.get("nome")?.asString ?: "",
                email = obj.get("email")?.asString ?: email,
                telefone = obj.get("telefone")?.asString ?: "",
                permissoes = obj.getAsJsonArray("permissoes")?.map { it.asString } ?: emptyList(),
            )
        }
    }
