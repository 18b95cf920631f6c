// Stand-in for the hosts the app calls, which cannot be reached here: the project's backend
// (/api/v1/…), the Nominatim geocoder (/search) and the OSRM router (/route/v1/driving/…).
// One JDK HttpServer on 127.0.0.1 serves all three paths from one port, so ApiClient's BASE_URL,
// NOMINATIM_URL and OSRM_URL all take [StubServer.baseUrl]. It answers from its own data
// (StubDados) and from what it has received: nothing is canned.
package br.com.cyrivio.stubs

import br.com.cyrivio.stubs.StubDados.Linha
import br.com.cyrivio.stubs.StubDados.Usuario
import br.com.cyrivio.stubs.StubDados.Veiculo
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Servidor HTTP local (porta 0 = efêmera). `StubServer().start().use { s -> … s.baseUrl … }`.
 * As listas públicas guardam o que foi recebido e aceito, para o teste conferir.
 */
class StubServer(private val porta: Int = 0) : AutoCloseable {
    private val gson = Gson()
    private lateinit var server: HttpServer

    val port: Int get() = server.address.port
    /** Base para os três hosts (sem barra final; o app acrescenta /api/v1/…, /search, /route/…). */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** false: responde 404 em /segments, como um backend sem esse endpoint (o app passa a enviar leituras). */
    @Volatile var aceitaSegmentos = true

    val envios = CopyOnWriteArrayList<Envio>()
    val segmentos = CopyOnWriteArrayList<Segmento>()
    val leituras = CopyOnWriteArrayList<Leitura>()
    val pavimento = CopyOnWriteArrayList<Pavimento>()
    val impactos = CopyOnWriteArrayList<Impacto>()
    val buracos = CopyOnWriteArrayList<Buraco>()
    val posicoesFrota = CopyOnWriteArrayList<Posicao>()
    val posicoesOnibus = CopyOnWriteArrayList<Posicao>()
    /** deviceId → veículo vinculado (mapeamento iniciado ou telefone registrado). */
    val frota = ConcurrentHashMap<String, Veiculo>()
    /** deviceId → viagem iniciada pelo motorista. */
    val viagens = ConcurrentHashMap<String, Viagem>()
    private val sessoes = ConcurrentHashMap<String, Usuario>()

    class Viagem(val linha: Linha, val prefixo: String) {
        @Volatile var encerradaPelaCentral = false
    }

    // ── Formas recebidas (chaves iguais às que o app envia); o Gson as preenche ──

    /** Corpo de um envio: só a lista da chamada vem preenchida. */
    class Envio(
        val deviceId: String?, val veiculo: String?, val appVersion: String?,
        val segments: List<Segmento>?, val readings: List<Leitura>?, val leituras: List<Pavimento>?, val impactos: List<Impacto>?,
    )

    /** points: [[lat, lon], …]. */
    data class Segmento(
        val score: Int, val confidence: Float, val tsStart: Long, val tsEnd: Long, val readings: Int, val speedMs: Float,
        val points: List<List<Double>>?,
    )

    data class Leitura(val ts: Long, val lat: Double, val lon: Double, val speedMs: Float, val score: Int, val confidence: Float)

    data class Pavimento(val ts: Long, val lat: Double, val lon: Double, val classe: String?, val razaoRB: Float, val brilho: Float, val speedMs: Float)

    data class Impacto(val ts: Long, val lat: Double, val lon: Double, val picoMs2: Float, val speedMs: Float)

    /** Foto de buraco recebida, com a query string do envio. */
    class Buraco(val deviceId: String, val lat: Double, val lon: Double, val ts: Long, val origem: String, val codigo: String?, val jpeg: ByteArray)

    /** Posição recebida de um aparelho da frota ([speedMs] null) ou de um ônibus. */
    data class Posicao(val deviceId: String, val lat: Double, val lon: Double, val speedMs: Float?, val recebidaEm: Long)

    fun start(): StubServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta), 0)
        server.createContext("/") { ex -> atender(ex) }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    // ── O que um teste pode fazer do lado da central ──

    /** A central encerra a viagem do aparelho: as próximas posições recebem 409. */
    fun encerrarViagemPelaCentral(deviceId: String): Boolean =
        viagens[deviceId]?.let { it.encerradaPelaCentral = true; true } ?: false

    /** A central desvincula o aparelho da frota: as próximas posições recebem 404. */
    fun desvincularAparelho(deviceId: String): Boolean = frota.remove(deviceId) != null

    /** Invalida todos os tokens: app/eu e mapeamento/iniciar passam a responder 401. */
    fun encerrarSessoes() = sessoes.clear()

    // ── HTTP ──

    private class Resposta(val codigo: Int, val corpo: ByteArray, val tipo: String = "application/json; charset=utf-8", val cabecalhos: Map<String, String> = emptyMap())

    private fun atender(ex: HttpExchange) {
        try {
            val corpo = ex.requestBody.readBytes()
            val r = try {
                rotear(ex.requestMethod, ex.requestURI.path, query(ex.requestURI.rawQuery), corpo, ex)
            } catch (e: RuntimeException) {
                erro(400, "Requisição inválida: ${e.message}")
            }
            ex.responseHeaders.add("Content-Type", r.tipo)
            r.cabecalhos.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(r.codigo, if (r.corpo.isEmpty()) -1 else r.corpo.size.toLong())
            if (r.corpo.isNotEmpty()) ex.responseBody.use { it.write(r.corpo) }
        } finally {
            ex.close()
        }
    }

    private fun rotear(metodo: String, caminho: String, q: Map<String, String>, corpo: ByteArray, ex: HttpExchange): Resposta {
        if (caminho.startsWith("/route/v1/driving/")) {
            return if (metodo == "GET") rotas(caminho.removePrefix("/route/v1/driving/"), q) else erro(405, "Method Not Allowed")
        }
        fun obj(): JsonObject = JsonParser.parseString(corpo.toString(Charsets.UTF_8)).asJsonObject
        return when ("$metodo $caminho") {
            "GET /search" -> buscar(q)
            "POST /api/v1/segments" -> if (!aceitaSegmentos) erro(404, "Not Found") else receber(corpo, "accepted") { e ->
                e.segments.orEmpty().filter { s -> s.score in 0..100 && !s.points.isNullOrEmpty() && s.points.all { it.size >= 2 && coordOk(it[0], it[1]) } }
                    .also { segmentos += it }.size
            }
            "POST /api/v1/measurements" -> receber(corpo, "accepted") { e ->
                e.readings.orEmpty().filter { it.score in 0..100 && coordOk(it.lat, it.lon) }.also { leituras += it }.size
            }
            "POST /api/v1/pavimento-campo" -> receber(corpo, "aceitas") { e ->
                e.leituras.orEmpty().filter { !it.classe.isNullOrBlank() && coordOk(it.lat, it.lon) }.also { pavimento += it }.size
            }
            "POST /api/v1/impactos" -> receber(corpo, "aceitos") { e ->
                e.impactos.orEmpty().filter { it.picoMs2 > 0 && coordOk(it.lat, it.lon) }.also { impactos += it }.size
            }
            "POST /api/v1/potholes" -> receberBuraco(q, corpo)
            "GET /api/v1/streetview/image" -> fotoMaisProxima(q)
            "POST /api/v1/app/login" -> entrar(obj())
            "GET /api/v1/app/eu" -> usuario(ex)?.let { json(conta(it)) } ?: erro(401, "Sessão expirada.")
            "POST /api/v1/app/mapeamento/iniciar" -> iniciarMapeamento(usuario(ex), obj())
            "POST /api/v1/frota/registrar" -> registrarFrota(obj())
            "POST /api/v1/frota/posicao" -> posicaoFrota(obj())
            "POST /api/v1/transporte/viagem" -> viagem(obj())
            "POST /api/v1/transporte/posicao" -> posicaoOnibus(obj())
            "POST /api/v1/route-quality" -> json(mapOf("scores" to obj().getAsJsonArray("points").map { p -> nota(p.asJsonArray) }))
            else -> erro(404, "Not Found")
        }
    }

    // ── Backend: envios ──

    /** Lê o envelope, guarda-o e responde sob [chave] quantos itens [aceitar] aceitou. */
    private fun receber(corpo: ByteArray, chave: String, aceitar: (Envio) -> Int): Resposta {
        val e = gson.fromJson(corpo.toString(Charsets.UTF_8), Envio::class.java) ?: return erro(400, "Corpo vazio.")
        if (e.deviceId.isNullOrBlank()) return erro(400, "deviceId ausente.")
        envios += e
        return json(mapOf(chave to aceitar(e)))
    }

    private fun receberBuraco(q: Map<String, String>, jpeg: ByteArray): Resposta {
        val lat = q["lat"]?.toDoubleOrNull()
        val lon = q["lon"]?.toDoubleOrNull()
        val ts = q["ts"]?.toLongOrNull()
        val id = q["deviceId"]
        if (id.isNullOrBlank() || lat == null || lon == null || ts == null || !coordOk(lat, lon)) {
            return erro(400, "deviceId, lat, lon e ts são obrigatórios.")
        }
        // JPEG começa com o marcador SOI (FF D8).
        if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return erro(415, "O corpo não é um JPEG.")
        buracos += Buraco(id, lat, lon, ts, q["origem"] ?: "impacto", q["codigo"], jpeg)
        return json(mapOf("id" to buracos.size))
    }

    /** A foto recebida mais perto do ponto (até [RAIO_FOTO_M]), com a data da captura em X-SV-Date. */
    private fun fotoMaisProxima(q: Map<String, String>): Resposta {
        val lat = q["lat"]?.toDoubleOrNull() ?: return erro(400, "lat ausente.")
        val lon = q["lon"]?.toDoubleOrNull() ?: return erro(400, "lon ausente.")
        val foto = buracos.map { it to distM(lat, lon, it.lat, it.lon) }
            .filter { it.second <= RAIO_FOTO_M }.minByOrNull { it.second }?.first
            ?: return erro(404, "Sem foto perto deste ponto.")
        val data = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(foto.ts))
        return Resposta(200, foto.jpeg, "image/jpeg", mapOf("X-SV-Date" to data))
    }

    /** Média das notas recebidas (leituras e trechos de segmento) a até [RAIO_NOTA_M] de [lat, lon]; null sem dados. */
    private fun nota(p: JsonArray): Int? {
        val lat = p[0].asDouble
        val lon = p[1].asDouble
        val notas = leituras.filter { distM(lat, lon, it.lat, it.lon) <= RAIO_NOTA_M }.map { it.score } +
            segmentos.filter { distLinhaM(lat, lon, it.points.orEmpty()) <= RAIO_NOTA_M }.map { it.score }
        return if (notas.isEmpty()) null else notas.average().roundToInt()
    }

    // ── Backend: contas e frota ──

    private fun entrar(o: JsonObject): Resposta {
        val email = o.str("email").trim()
        val u = StubDados.usuarios.firstOrNull { it.email.equals(email, ignoreCase = true) && it.senha == o.str("senha") }
            ?: return erro(401, "E-mail ou senha incorretos.")
        val token = UUID.randomUUID().toString()
        sessoes[token] = u
        return json(conta(u) + ("token" to token))
    }

    private fun usuario(ex: HttpExchange): Usuario? {
        val auth = ex.requestHeaders.getFirst("Authorization") ?: return null
        if (!auth.startsWith("Bearer ")) return null
        return sessoes[auth.removePrefix("Bearer ").trim()]
    }

    private fun conta(u: Usuario) = mapOf("nome" to u.nome, "email" to u.email, "telefone" to u.telefone, "permissoes" to u.permissoes)

    private fun veiculo(v: Veiculo) = json(mapOf("tipo" to v.tipo, "prefixo" to v.prefixo, "municipio" to v.municipio, "rotulo" to v.rotulo))

    private fun iniciarMapeamento(u: Usuario?, o: JsonObject): Resposta {
        if (u == null) return erro(401, "Sessão expirada.")
        val tipo = o.str("tipo")
        val id = o.str("deviceId").ifBlank { return erro(400, "deviceId ausente.") }
        if (StubDados.permissaoDoTipo[tipo] !in u.permissoes) return erro(403, "Seu perfil não libera o mapeamento \"$tipo\".")
        val v = StubDados.veiculos.firstOrNull { it.tipo == tipo && it.municipio == u.municipio }
            ?: return erro(404, "Nenhum veículo \"$tipo\" cadastrado em ${u.municipio}.")
        frota[id] = v
        return veiculo(v)
    }

    private fun registrarFrota(o: JsonObject): Resposta {
        val tel = o.str("telefone").filter { it.isDigit() }
        val id = o.str("deviceId").ifBlank { return erro(400, "deviceId ausente.") }
        val v = StubDados.veiculos.firstOrNull { it.telefone == tel } ?: return erro(404, "Telefone não cadastrado.")
        frota[id] = v
        return veiculo(v)
    }

    private fun posicaoFrota(o: JsonObject): Resposta {
        val id = o.str("deviceId")
        val lat = o.num("lat")
        val lon = o.num("lon")
        if (lat == null || lon == null || !coordOk(lat, lon)) return erro(400, "lat/lon inválidos.")
        if (!frota.containsKey(id)) return erro(404, "Aparelho não vinculado à frota.")
        posicoesFrota += Posicao(id, lat, lon, null, System.currentTimeMillis())
        return json(mapOf("posicoes" to posicoesFrota.count { it.deviceId == id }))
    }

    // ── Backend: transporte ──

    private fun viagem(o: JsonObject): Resposta {
        val id = o.str("deviceId").ifBlank { return erro(400, "deviceId ausente.") }
        if (o.get("encerrar")?.asBoolean == true) return json(mapOf("encerrada" to (viagens.remove(id) != null)))
        val linha = StubDados.linhas[o.str("codigoOperacao").trim().uppercase()] ?: return erro(401, "Código de operação inválido.")
        val prefixo = o.str("prefixo").trim()
        viagens[id] = Viagem(linha, prefixo)
        return json(mapOf("linha" to mapOf("codigo" to linha.codigo, "nome" to linha.nome), "prefixo" to prefixo))
    }

    private fun posicaoOnibus(o: JsonObject): Resposta {
        val id = o.str("deviceId")
        val v = viagens[id]
        if (v == null || v.encerradaPelaCentral) return erro(409, "Viagem encerrada.")
        val lat = o.num("lat")
        val lon = o.num("lon")
        if (lat == null || lon == null || !coordOk(lat, lon)) return erro(400, "lat/lon inválidos.")
        posicoesOnibus += Posicao(id, lat, lon, o.num("speedMs")?.toFloat(), System.currentTimeMillis())
        return json(mapOf("posicoes" to posicoesOnibus.count { it.deviceId == id }))
    }

    // ── Geocoder (Nominatim /search) ──

    /** Lugares cujo nome contém todas as palavras da busca (sem acento, sem caixa), até `limit`. */
    private fun buscar(q: Map<String, String>): Resposta {
        val termos = normalizar(q["q"].orEmpty()).split(' ', ',').filter { it.isNotBlank() }
        val paises = q["countrycodes"]?.lowercase()?.split(',')
        val limite = q["limit"]?.toIntOrNull()?.coerceIn(1, 40) ?: 10
        val achados = if (termos.isEmpty() || (paises != null && "br" !in paises)) emptyList()
        else StubDados.lugares.filter { l -> termos.all { it in normalizar(l.nome) } }.take(limite)
        return json(achados.map { l ->
            mapOf("place_id" to StubDados.lugares.indexOf(l) + 1, "display_name" to l.nome, "lat" to l.lat.toString(), "lon" to l.lon.toString())
        })
    }

    private fun normalizar(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

    // ── Router (OSRM /route/v1/driving/{lon},{lat};{lon},{lat}) ──

    /**
     * Liga os pontos em linha com um vértice a cada [PASSO_M]; com alternatives=true, uma segunda
     * rota passa por um desvio ao lado do meio do trajeto. Distância somada por haversine, duração
     * pela velocidade média [VELOCIDADE_MS].
     */
    private fun rotas(coords: String, q: Map<String, String>): Resposta {
        val pares = coords.split(';').map { p -> p.split(',').map { it.toDoubleOrNull() } }
        if (pares.size < 2 || pares.any { it.size != 2 || it[0] == null || it[1] == null || !coordOk(it[1]!!, it[0]!!) }) {
            return Resposta(400, gson.toJson(mapOf("code" to "InvalidQuery", "message" to "Coordenadas inválidas: $coords")).toByteArray())
        }
        val pontos = pares.map { it[1]!! to it[0]!! } // (lat, lon)
        val trajetos = mutableListOf(pontos)
        // OSRM returns an alternative only when the road network offers one, while here one is
        // always added for two points at least 1 m apart.
        if (q["alternatives"] == "true" && pontos.size == 2 && distM(pontos[0], pontos[1]) >= 1.0) {
            trajetos += listOf(pontos[0], desvio(pontos[0], pontos[1]), pontos[1])
        }
        val rotas = trajetos.map { t ->
            val linha = t.zipWithNext().flatMap { (a, b) -> interpolar(a, b) } + listOf(t.last())
            val d = linha.zipWithNext().sumOf { (a, b) -> distM(a, b) }
            // The route is a straight chain of points, and its duration assumes a fixed 30 km/h,
            // while OSRM follows roads at per-road speeds. The geometry is always GeoJSON, where
            // OSRM defaults to an encoded polyline unless geometries=geojson is asked for, and
            // legs, weight and weight_name are left out.
            mapOf(
                "geometry" to mapOf("type" to "LineString", "coordinates" to linha.map { listOf(it.second, it.first) }),
                "distance" to (d * 10).roundToInt() / 10.0,
                "duration" to (d / VELOCIDADE_MS * 10).roundToInt() / 10.0,
            )
        }
        // Each waypoint carries only its location, without the name, hint and distance that OSRM
        // adds.
        return json(mapOf("code" to "Ok", "routes" to rotas, "waypoints" to pontos.map { mapOf("location" to listOf(it.second, it.first)) }))
    }

    /** Pontos de a (incluso) até b (excluso), no máximo [PASSO_M] entre vizinhos. */
    private fun interpolar(a: Pair<Double, Double>, b: Pair<Double, Double>): List<Pair<Double, Double>> {
        val n = ceil(distM(a, b) / PASSO_M).toInt().coerceIn(1, MAX_PONTOS_TRECHO)
        return (0 until n).map { i -> a.first + (b.first - a.first) * i / n to a.second + (b.second - a.second) * i / n }
    }

    /** Meio do trajeto deslocado à esquerda, perpendicular, por [DESVIO] da distância a→b. */
    private fun desvio(a: Pair<Double, Double>, b: Pair<Double, Double>): Pair<Double, Double> {
        val k = cos(Math.toRadians((a.first + b.first) / 2))
        val dy = b.first - a.first
        val dx = (b.second - a.second) * k
        return (a.first + b.first) / 2 + DESVIO * dx to (a.second + b.second) / 2 - DESVIO * dy / k
    }

    // ── Utilidades ──

    private fun json(valor: Any) = Resposta(200, gson.toJson(valor).toByteArray())

    private fun erro(codigo: Int, detalhe: String) = Resposta(codigo, gson.toJson(mapOf("detail" to detalhe)).toByteArray())

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun JsonObject.str(k: String): String = get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""

    private fun JsonObject.num(k: String): Double? = get(k)?.takeUnless { it.isJsonNull }?.asDouble

    private fun coordOk(lat: Double, lon: Double) = lat in -90.0..90.0 && lon in -180.0..180.0

    private fun distM(a: Pair<Double, Double>, b: Pair<Double, Double>) = distM(a.first, a.second, b.first, b.second)

    private fun distM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * RAIO_TERRA_M * atan2(sqrt(h), sqrt(1 - h))
    }

    /** Distância do ponto à polilinha [[lat, lon], …], em metros, numa projeção plana local. */
    private fun distLinhaM(lat: Double, lon: Double, pts: List<List<Double>>): Double {
        if (pts.size == 1) return distM(lat, lon, pts[0][0], pts[0][1])
        val m = Math.toRadians(1.0) * RAIO_TERRA_M
        fun xy(p: List<Double>) = (p[1] - lon) * m * cos(Math.toRadians(lat)) to (p[0] - lat) * m
        return pts.zipWithNext().minOfOrNull { (pa, pb) ->
            val (ax, ay) = xy(pa)
            val (bx, by) = xy(pb)
            val dx = bx - ax
            val dy = by - ay
            val t = if (dx == 0.0 && dy == 0.0) 0.0 else (-(ax * dx + ay * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
            hypot(ax + t * dx, ay + t * dy)
        } ?: Double.MAX_VALUE
    }

    companion object {
        const val RAIO_TERRA_M = 6_371_000.0
        /** Leituras e segmentos a até esta distância dão a nota de um ponto (route-quality). */
        const val RAIO_NOTA_M = 35.0
        /** Foto de rua: só a até esta distância do ponto pedido. */
        const val RAIO_FOTO_M = 100.0
        /** Passo máximo entre vértices das rotas, e teto de vértices por trecho. */
        const val PASSO_M = 50.0
        const val MAX_PONTOS_TRECHO = 200
        /** Velocidade média das rotas: 30 km/h. */
        const val VELOCIDADE_MS = 30 / 3.6
        /** Afastamento do ponto de desvio da rota alternativa, em fração da distância. */
        const val DESVIO = 0.25
    }
}
