package br.com.cyrivio.data.remote

import br.com.cyrivio.diagnostico.DiagnosticoLog
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Envia a foto (JPEG) de um buraco ao servidor, com posição, horário e origem
 * na query string; o código é opcional.
 */
internal suspend fun uploadPotholeRequest(
    deviceId: String,
    lat: Double,
    lon: Double,
    ts: Long,
    origem: String,
    codigo: String?,
    jpegBytes: ByteArray,
    api: ApiClient,
) {
    withContext(Dispatchers.IO) {
        val id = URLEncoder.encode(deviceId, "UTF-8")
        val origemEnc = URLEncoder.encode(origem, "UTF-8")
        // With no code the parameter is left out entirely rather than sent empty.
        val codigoQs = codigo?.let { "&codigo=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        val url = "${ApiClient.BASE_URL}/api/v1/potholes" +
            "?deviceId=$id&lat=$lat&lon=$lon&ts=$ts&origem=$origemEnc$codigoQs"
        val body = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@servidor.example)")
            .post(body)
            .build()
        // Only the status code is used; the response body is never read, and use closes the
        // response even when the exception below is thrown.
        api.http.newCall(request).execute().use {
            // Registra o código HTTP no diagnóstico antes de tratar falhas.
            DiagnosticoLog.registrar("UPLOAD", "HTTP ${it.code}")
            if (!it.isSuccessful) throw IOException("upload de foto falhou: HTTP ${it.code}")
        }
    }
}
