package br.com.cyrivio.data.remote

import br.com.cyrivio.data.local.entity.ComfortReadingEntity
import br.com.cyrivio.sync.SegmentBuilder
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente HTTP (OkHttp) para o backend.
 */
@Singleton
class ApiClient @Inject constructor() {
    /**
     * One shared client with a 15 s connect timeout and a 30 s read timeout.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    internal val gson = Gson()

    /**
     * execute() blocks, so every request runs on Dispatchers.IO.
     */
    suspend fun uploadSegments(deviceId: String, segments: List<SegmentBuilder.Segment>): Int = withContext(Dispatchers.IO) {
        uploadSegmentsRequest(deviceId, segments, this@ApiClient)
    }

    suspend fun uploadReadings(deviceId: String, readings: List<ComfortReadingEntity>): Int = withContext(Dispatchers.IO) {
        uploadReadingsRequest(deviceId, readings, this@ApiClient)
    }

    /** Qualidade para cada ponto [(lat, lon)] do trajeto. */
    suspend fun routeQuality(points: List<Pair<Double, Double>>): List<Int?> = withContext(Dispatchers.IO) {
        routeQualityRequest(points, this@ApiClient)
    }

    /** Busca endereco/local por texto (Nominatim). */
    suspend fun searchPlaces(query: String): List<PlaceResult> = withContext(Dispatchers.IO) {
        searchPlacesRequest(query, this@ApiClient)
    }

    /** Envia leituras de qualidade de piso (linhas JSON) com o veiculo. Retorna o numero aceito. */
    suspend fun uploadPavimento(deviceId: String, veiculo: String, linhasJson: List<String>): Int = withContext(Dispatchers.IO) {
        // Each entry of linhasJson is inserted raw between commas, so each must already be one
        // complete JSON value; an empty list gives "leituras":[]. gson.toJson quotes and escapes
        // the plain string fields.
        val corpo = """{"deviceId":${gson.toJson(deviceId)},"veiculo":${gson.toJson(veiculo)},"appVersion":${gson.toJson(APP_VERSION)},"leituras":[${linhasJson.joinToString(",")}]}"""
        val request = Request.Builder()
            .url("$BASE_URL/api/v1/pavimento-campo")
            .header("User-Agent", USER_AGENT)
            .post(corpo.toRequestBody(JSON))
            .build()
        // use closes the response body on every path, including the thrown IOException.
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Envio de pavimento falhou: HTTP ${resp.code}")
            val json = resp.body?.string() ?: "{}"
            // A missing body is parsed as "{}", so a successful reply without "aceitas" counts as
            // 0 accepted.
            JsonParser.parseString(json).asJsonObject.get("aceitas")?.asInt ?: 0
        }
    }

    /** Envia impactos (linhas JSON) com o veiculo. Retorna o numero aceito. */
    suspend fun uploadImpactos(deviceId: String, veiculo: String, linhasJson: List<String>): Int = withContext(Dispatchers.IO) {
        // Same raw joining as uploadPavimento, but the array key here is "impactos".
        val corpo = """{"deviceId":${gson.toJson(deviceId)},"veiculo":${gson.toJson(veiculo)},"appVersion":${gson.toJson(APP_VERSION)},"impactos":[${linhasJson.joinToString(",")}]}"""
        val request = Request.Builder()
            .url("$BASE_URL/api/v1/impactos")
            .header("User-Agent", USER_AGENT)
            .post(corpo.toRequestBody(JSON))
            .build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Envio de impactos falhou: HTTP ${resp.code}")
            val json = resp.body?.string() ?: "{}"
            // The count key is "aceitos" here, not "aceitas" as in uploadPavimento. A missing body
            // or missing key returns 0.
            JsonParser.parseString(json).asJsonObject.get("aceitos")?.asInt ?: 0
        }
    }

    /** Inicia viagem. */
    suspend fun iniciarViagem(deviceId: String, codigo: String, prefixo: String): String =
        withContext(Dispatchers.IO) { iniciarViagemRequest(deviceId, codigo, prefixo, this@ApiClient) }

    /** Encerra viagem. */
    suspend fun encerrarViagem(deviceId: String) = withContext(Dispatchers.IO) { encerrarViagemRequest(deviceId, this@ApiClient) }

    /** Envia a posição (lat/lon/velocidade) do veículo. */
    suspend fun enviarPosicaoOnibus(deviceId: String, lat: Double, lon: Double, speedMs: Float): Boolean =
        withContext(Dispatchers.IO) { enviarPosicaoOnibusRequest(deviceId, lat, lon, speedMs, this@ApiClient) }

    // ── Autenticacao APP ──

    /** Login (email+senha). Devolve a sessao. */
    suspend fun appLogin(email: String, senha: String): AppSessao =
        withContext(Dispatchers.IO) { appLoginRequest(email, senha, this@ApiClient) }

    /** /app/eu com Bearer (dados frescos + permissoes). Levanta SessaoExpiradaException em 401. */
    suspend fun appEu(token: String): AppSessao = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$BASE_URL/api/v1/app/eu")
            .header("User-Agent", USER_AGENT).header("Authorization", "Bearer $token").build()
        http.newCall(request).execute().use { resp ->
            if (resp.code == 401) throw SessaoExpiradaException()
            val json = resp.body?.string() ?: "{}"
            if (!resp.isSuccessful) throw IOException("Falha: HTTP ${resp.code}")
            val o = JsonParser.parseString(json).asJsonObject
            AppSessao(
                token = token,
                nome = o.get("nome")?.asString ?: "",
                email = o.get("email")?.asString ?: "",
                telefone = o.get("telefone")?.asString ?: "",
                permissoes = o.getAsJsonArray("permissoes")?.map { it.asString } ?: emptyList(),
            )
        }
    }

    /** Inicia mapeamento da frota com o token. */
    suspend fun appIniciarMapeamento(token: String, tipo: String, deviceId: String): FrotaRegistro =
        withContext(Dispatchers.IO) { appIniciarMapeamentoRequest(tipo, deviceId, token, this@ApiClient) }

    // ── Tracking de frota por telefone ───────────────────────────────
    /** Campo "detail" do corpo de erro, ou [fallback]. */
    internal fun detalhe(json: String, fallback: String): String =
        try { JsonParser.parseString(json).asJsonObject.get("detail")?.asString ?: fallback } catch (e: Exception) { fallback }

    /** Registra o tracking pelo telefone. */
    suspend fun registrarFrota(telefone: String, deviceId: String): FrotaRegistro = withContext(Dispatchers.IO) {
        registrarFrotaRequest(telefone, deviceId, this@ApiClient)
    }

    /** Atualiza a posição da frota. */
    suspend fun enviarPosicaoFrota(deviceId: String, lat: Double, lon: Double): Boolean = withContext(Dispatchers.IO) {
        enviarPosicaoFrotaRequest(deviceId, lat, lon, this@ApiClient)
    }

    /**
     * Sobe um evento de pothole pro backend.
     */
    suspend fun uploadPothole(
        deviceId: String,
        lat: Double,
        lon: Double,
        ts: Long,
        jpegBytes: ByteArray,
        origem: String = "impacto",
        codigo: String? = null,
    ) = withContext(Dispatchers.IO) {
        uploadPotholeRequest(deviceId, lat, lon, ts, origem, codigo, jpegBytes, this@ApiClient)
    }

    /**
     * Busca a foto de Street View perto das coordenadas.
     */
    suspend fun streetViewImage(lat: Double, lon: Double): StreetViewPhoto? = withContext(Dispatchers.IO) {
        streetViewImageRequest(lat, lon, this@ApiClient)
    }

    suspend fun fetchRoutes(
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double,
    ): List<RouteResult> = withContext(Dispatchers.IO) {
        // Longitude is passed before latitude, unlike this method's own parameters. Keep that
        // order if fetchRoutesRequest changes.
        fetchRoutesRequest(fromLon, fromLat, toLon, toLat, this@ApiClient)
    }

    companion object {
        /**
         * Sent in upload bodies and in the User-Agent.
         */
        const val APP_VERSION = "0.9.78"
        /**
         * Hosts, read when each request is built: the system properties cyrivio.baseUrl,
         * cyrivio.nominatimUrl and cyrivio.osrmUrl override them (e.g. a local server for tests).
         */
        val BASE_URL: String get() = System.getProperty("cyrivio.baseUrl", "https://backend.example")
        internal val NOMINATIM_URL: String get() = System.getProperty("cyrivio.nominatimUrl", "https://nominatim.openstreetmap.org")
        internal val OSRM_URL: String get() = System.getProperty("cyrivio.osrmUrl", "https://router.project-osrm.org")
        /**
         * Nominatim's usage policy asks for an identifying User-Agent; the calls written in this
         * class send this one.
         */
        private const val USER_AGENT = "CyriVio/$APP_VERSION (contato: suporte@app.example)"
        /**
         * Media type for every JSON request body.
         */
        internal val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
