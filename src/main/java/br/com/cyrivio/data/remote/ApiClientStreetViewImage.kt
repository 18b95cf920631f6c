package br.com.cyrivio.data.remote

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Busca no servidor a foto de rua do ponto informado, com a data de captura
 * (cabeçalho X-SV-Date). Retorna null quando ainda não há cobertura (404) ou
 * quando a resposta vem sem corpo; outros erros HTTP lançam IOException.
 */
internal suspend fun streetViewImageRequest(
    lat: Double,
    lon: Double,
    api: ApiClient,
): StreetViewPhoto? = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("${ApiClient.BASE_URL}/api/v1/streetview/image?lat=$lat&lon=$lon")
        .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@servidor.example)")
        .build()
    api.http.newCall(request).execute().use { resp ->
        if (resp.code == 404) return@use null
        if (!resp.isSuccessful) throw IOException("streetview falhou: HTTP ${resp.code}")
        val bytes = resp.body?.bytes() ?: return@use null
        StreetViewPhoto(
            bytes,
            resp.header("X-SV-Date"),
        )
    }
}
