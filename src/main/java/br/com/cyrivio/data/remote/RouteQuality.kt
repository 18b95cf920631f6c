/*
 * Sends a list of points to the route-quality endpoint, blocking on the IO dispatcher. It returns
 * the reply's "scores" array as a list, with one entry per element.
 */
package br.com.cyrivio.data.remote

import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun routeQualityRequest(points: List<Pair<Double, Double>>, api: ApiClient): List<Int?> =
    withContext(Dispatchers.IO) {
        // Each pair becomes a two-element JSON array in the pair's own order, so (a, b) is sent as
        // [a, b].
        val payload = mapOf("points" to points.map { listOf(it.first, it.second) })
        val json = api.gson.toJson(payload)
        val req = Request.Builder()
            .url("${ApiClient.BASE_URL}/api/v1/route-quality")
            .header("User-Agent", "CyriVio/${ApiClient.APP_VERSION} (contato: contato@mail.example)")
            .post(json.toRequestBody(ApiClient.JSON))
            .build()
        api.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("route-quality falhou: HTTP ${resp.code}")
            val text = resp.body?.string() ?: "{}"
            val obj = JsonParser.parseString(text).asJsonObject
            val arr = obj.getAsJsonArray("scores")
            return@withContext arr.map { el ->
                if (el.isJsonNull) null else el.asInt
            }
        }
    }
