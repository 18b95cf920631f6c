package br.com.cyrivio.ui.mapview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.cyrivio.data.prefs.AppPreferences
import br.com.cyrivio.data.remote.ApiClient
import br.com.cyrivio.data.remote.PlaceResult
import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.domain.model.ComfortReading
import br.com.cyrivio.domain.repository.ReadingRepository
import br.com.cyrivio.sync.PendingPhotoMeta
import br.com.cyrivio.sync.PhotoQueue
import br.com.cyrivio.sync.UploadScheduler
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** ViewModel do mapa: busca destino, calcula rotas, qualifica cada rota
 *  com as leituras salvas e recebe fotos manuais. */
@HiltViewModel
class MapViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val api: ApiClient,
    repository: ReadingRepository,
    private val fused: FusedLocationProviderClient,
    private val prefs: AppPreferences
) : ViewModel() {

    /** Texto digitado na busca de destino e as sugestões correspondentes. */
    val query = MutableStateFlow("")
    val suggestions = MutableStateFlow<List<PlaceResult>>(emptyList())

    /** Rotas calculadas, cada uma com o conforto do seu trajeto. */
    val routes = MutableStateFlow<List<RouteUi>>(emptyList())
    /** Rota em foco: a selecionada pelo usuário ou, por padrão, a mais confortável. */
    val selectedRouteIndex = MutableStateFlow(0)
    /**
     * Null when there are no routes or the index is out of range.
     */
    val route = combine(routes, selectedRouteIndex) { all, index -> all.getOrNull(index) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val destination = MutableStateFlow<PlaceResult?>(null)
    val loading = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    /** Localização atual do usuário, consultada ao abrir o mapa. */
    val myLocation = MutableStateFlow<Pair<Double, Double>?>(null)
    /** Preview de Street View aberto pelo usuário ao tocar num ponto marcado. */
    val streetView = MutableStateFlow<StreetViewUi?>(null)
    /** Aviso não-fatal (foto enfileirada etc.) para um Snackbar — não confundir com `error`. */
    val notice = MutableStateFlow<String?>(null)

    /** Pontos brutos do banco, compartilhados pelo índice de qualidade e pelos trilhos. */
    private val allReadings = repository.getAllReadings().stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList()
    )

    /**
     * Trilhos desenhados sobre o mapa: rastro contínuo por onde você passou, dividido em
     * trechos pelo nível de conforto.
     */
    val trails: StateFlow<List<RouteSegment>> = allReadings
        .map { buildTrails(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // Starts the location lookup when the screen opens, so a destination choice usually finds
        // a fix ready.
        refreshMyLocation()
    }

    /**
     * Localização para origem da rota: o último fix (instantâneo) ou, se não houver
     * ou a consulta falhar, um fix fresco.
     */
    fun refreshMyLocation() {
        try {
            // Without location permission this call throws SecurityException.
            fused.lastLocation
                .addOnSuccessListener { loc ->
                    if (loc != null) myLocation.value = loc.latitude to loc.longitude
                    else requestFreshLocation()
                }
                .addOnFailureListener { requestFreshLocation() }
        } catch (_: SecurityException) {
            // sem permissão de localização — o cálculo de rota acusará o erro.
        }
    }

    private fun requestFreshLocation() {
        try {
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
                .addOnSuccessListener { loc ->
                    if (loc != null) myLocation.value = loc.latitude to loc.longitude
                }
        } catch (_: SecurityException) {
            // sem permissão de localização — o cálculo de rota acusará o erro.
        }
    }

    /** Melhor posição conhecida; se não houver, espera um fix fresco com timeout curto. */
    private suspend fun awaitLocation(): Pair<Double, Double>? {
        // A stored fix is returned as is, however old it is.
        myLocation.value?.let { return it }
        refreshMyLocation()
        // Waits for the first non-null fix for up to 8 s. It returns null on timeout, and the
        // caller turns that into an error.
        return withTimeoutOrNull(8_000) { myLocation.filterNotNull().first() }
    }

    /** Digitou na caixa de destino → busca sugestões (com leve debounce). */
    fun onQueryChange(text: String) {
        query.value = text
        // Cancelling the previous job during its delay is what gives the debounce. It also keeps
        // an older reply from overwriting newer suggestions.
        searchJob?.cancel()
        // Under 3 characters there is no request, and the list is cleared.
        if (text.length < 3) { suggestions.value = emptyList(); return }
        searchJob = viewModelScope.launch {
            delay(600) // evita uma chamada a cada tecla
            runCatching { api.searchPlaces(text) }
                .onSuccess { suggestions.value = it }
                .onFailure { suggestions.value = emptyList() }
        }
    }

    /** Escolheu um destino → calcula a rota da localização atual até lá. */
    fun selectDestination(place: PlaceResult) {
        // A search still pending would refill the list after the choice.
        searchJob?.cancel()
        suggestions.value = emptyList()
        // Shows only the text before the first comma of the place name.
        query.value = place.name.substringBefore(",")
        destination.value = place
        error.value = null
        // Only the last choice's routes are shown: an earlier request still running is dropped.
        routeJob?.cancel()
        routeJob = viewModelScope.launch {
            loading.value = true
            try {
                val origin = awaitLocation()
                    ?: throw IllegalStateException(
                        "Não foi possível obter sua localização. Confira se o GPS está ativo " +
                            "e se o app tem permissão de localização."
                    )

                val results = api.fetchRoutes(origin.first, origin.second, place.lat, place.lon)
                // An empty reply counts as an error, so no list of routes is left empty.
                if (results.isEmpty()) throw IllegalStateException("Nenhuma rota encontrada até o destino.")

                val uis = results.map { r ->
                    val stride = if (r.points.size <= MAX_QUALITY_POINTS) 1
                        else ceil(r.points.size / MAX_QUALITY_POINTS.toDouble()).toInt()
                    // Keeps every stride-th point, including index 0. The sample count is at most
                    // MAX_QUALITY_POINTS.
                    val sampled = r.points.filterIndexed { i, _ -> i % stride == 0 }
                    buildRouteUi(r.points, stride, localRouteQuality(sampled), r.distanceM, r.durationS)
                }
                routes.value = uis
                // Rota em foco por padrão: a de maior índice de conforto.
                selectedRouteIndex.value = uis
                    .withIndex().filter { it.value.comfortIndex != null }
                    .maxByOrNull { it.value.comfortIndex!! }?.index ?: 0
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.message ?: "Falha ao calcular a rota."
                routes.value = emptyList()
            } finally {
                // A dropped request leaves loading to the one that replaced it.
                if (isActive) loading.value = false
            }
        }
    }

    /** Usuário tocou noutra opção de rota — troca o trajeto em foco. */
    fun selectRoute(index: Int) {
        // Out-of-range indexes are ignored, so the selection always points to an existing route or
        // 0.
        if (index in routes.value.indices) selectedRouteIndex.value = index
    }

    fun clearRoute() {
        routes.value = emptyList()
        selectedRouteIndex.value = 0
        destination.value = null
        query.value = ""
        suggestions.value = emptyList()
        error.value = null
    }

    /**
     * Toque no mapa → abre o preview de Street View do ponto moderado ou desconfortável
     * mais perto do toque (dentro de [TAP_MATCH_RADIUS_M]).
     */
    fun onMapTap(lat: Double, lon: Double) {
        val hit = allReadings.value.asSequence()
            .filter { it.comfortLevel == ComfortLevel.MODERATE || it.comfortLevel == ComfortLevel.UNCOMFORTABLE }
            .map { it to haversineM(lat, lon, it.latitude, it.longitude) }
            .filter { (_, d) -> d <= TAP_MATCH_RADIUS_M }
            .minByOrNull { (_, d) -> d }?.first ?: return
        streetView.value = StreetViewUi(hit.latitude, hit.longitude, hit.comfortLevel)
        viewModelScope.launch {
            val photo = runCatching { api.streetViewImage(hit.latitude, hit.longitude) }.getOrNull()
            // Decode fora da thread principal.
            val bitmap = photo?.bytes?.let { bytes ->
                withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            }
            // Só aplica se o card ainda é deste ponto (usuário pode ter fechado/reaberto).
            streetView.value?.let { cur ->
                if (cur.lat == hit.latitude && cur.lon == hit.longitude) {
                    streetView.value = cur.copy(loading = false, bitmap = bitmap, date = photo?.date)
                }
            }
        }
    }

    fun closeStreetView() {
        streetView.value = null
    }

    /** Usuário fechou o Snackbar de aviso. */
    fun dismissNotice() {
        notice.value = null
    }

    /** "Relatar buraco": redimensiona a foto e a enfileira para upload. */
    fun submitPotholePhoto(photoFile: File) {
        // Pede um fix novo; esta foto usa a localização já conhecida.
        refreshMyLocation()
        viewModelScope.launch {
            try {
                // Uses whatever fix is stored now. The refresh above only helps later photos.
                val loc = myLocation.value
                if (loc == null) {
                    error.value = "Sem localização para associar à foto. Ative o GPS e tente de novo."
                    return@launch
                }
                val jpeg = withContext(Dispatchers.Default) { compressJpeg(photoFile) }
                // The raw file is deleted even when compression fails below.
                photoFile.delete() // a foto bruta não precisa ficar no celular
                if (jpeg == null) { error.value = "Não foi possível processar a foto."; return@launch }
                PhotoQueue.enqueue(appContext, jpeg, PendingPhotoMeta(loc.first, loc.second, System.currentTimeMillis()))
                // When uploads are off, the photo only stays in the queue.
                if (prefs.uploadEnabled.first()) {
                    UploadScheduler.uploadNow(appContext, wifiOnly = prefs.wifiOnly.first())
                }
                // wifiOnly is read again here, so the message follows the current setting.
                val quando = if (prefs.wifiOnly.first()) "quando houver Wi-Fi." else "em instantes."
                notice.value = "📷 Foto registrada! Será enviada ao mapa colaborativo $quando"
            } catch (e: Exception) {
                // Falhas viram mensagem de erro em vez de derrubar a coroutine.
                error.value = "Falha ao registrar a foto: ${e.message}"
            }
        }
    }

    /** Reduz a foto (amostragem em potências de 2, alvo ~1600px de borda) e comprime em JPEG. */
    private fun compressJpeg(file: File): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // An unreadable or non-image file gives no bounds, and the function returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        val maxEdge = maxOf(bounds.outWidth, bounds.outHeight)
        // Doubles the sample while the halved edge is still ≥ 1600. For example, a 4000 px edge
        // gives sample 2, which decodes to 2000 px. Images under 3200 px keep sample 1.
        while (maxEdge / (sample * 2) >= 1600) sample *= 2
        val bmp = BitmapFactory.decodeFile(
            file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return null
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        // Frees the decoded pixels as soon as the JPEG is written.
        bmp.recycle()
        return out.toByteArray()
    }

    fun dismissError() {
        error.value = null
    }

    // ---- qualificação local do trajeto com as leituras salvas ----

    /**
     * Qualifica cada ponto da rota pela leitura salva mais próxima (até 35 m), buscada numa
     * grade de ~11 m. Vizinhança de uma célula pra cada lado cobre a borda das células.
     */
    private fun localRouteQuality(points: List<Pair<Double, Double>>): List<Int?> {
        // Packs the rounded lat·1e4 into the high 32 bits and the lon·1e4 into the low 32 bits,
        // masked so a negative lon does not overwrite the lat bits. One step of 1e-4° of latitude
        // is about 11 m. For example, -23.5505 becomes -235505.
        fun cell(lat: Double, lon: Double) =
            (((lat * 1e4).roundToInt().toLong()) shl 32) xor ((lon * 1e4).roundToInt().toLong() and 0xffff_ffffL)
        val readings = allReadings.value
        // With no saved readings, every point is unknown.
        if (readings.isEmpty()) return List(points.size) { null }
        val grid = HashMap<Long, MutableList<ComfortReading>>()
        for (r in readings) grid.getOrPut(cell(r.latitude, r.longitude)) { mutableListOf() }.add(r)

        return points.map { (lat, lon) ->
            var best: Int? = null
            var bestD = 35.0
            val latKey = (lat * 1e4).roundToInt()
            val lonKey = (lon * 1e4).roundToInt()
            for (dLat in -1..1) for (dLon in -1..1) {
                // Must build the key exactly as cell() does. Otherwise neighbouring cells are
                // never found in the grid.
                val key = (((latKey + dLat).toLong()) shl 32) xor ((lonKey + dLon).toLong() and 0xffff_ffffL)
                grid[key]?.forEach { r ->
                    val d = haversineM(lat, lon, r.latitude, r.longitude)
                    // With `<=`, a later reading at the same distance replaces the earlier one.
                    // bestD starts at 35, which gives the 35 m limit.
                    if (d <= bestD) { bestD = d; best = r.comfortScore }
                }
            }
            best
        }
    }

    /**
     * Traduz UMA rota (pontos + conforto de cada amostra) no que o mapa precisa:
     * os trechos coloridos e o índice de conforto do trajeto.
     *
     * @param stride passo de amostragem usado em [scores]: o índice `i` de um ponto no trajeto
     *   vira `i / stride` (arredondado) na lista de qualidades.
     */
    private fun buildRouteUi(
        points: List<Pair<Double, Double>>,
        stride: Int,
        scores: List<Int?>,
        distanceM: Double,
        durationS: Double
    ): RouteUi {
        // Maps a point index to its sample. For example, 1000 points give stride 3, which leaves
        // 334 samples. Point 998 gives 332.67, which rounds to 333, the last sample. The clamp
        // stops rounding from passing the end, and an empty list gives null.
        fun scoreAt(i: Int): Int? = scores.getOrNull(minOf((i.toDouble() / stride).roundToInt(), scores.lastIndex.coerceAtLeast(0)))
        fun levelAt(i: Int): ComfortLevel = scoreAt(i)?.let { ComfortLevel.fromScore(it) } ?: ComfortLevel.UNKNOWN

        // Trechos contíguos populam o mapa; a contagem por amostra alimenta os percentuais.
        val segs = mutableListOf<RouteSegment>()
        // An empty point list throws here. selectDestination catches it and shows the message as
        // the error.
        var cur = mutableListOf(points.first())
        var curLevel = levelAt(0)
        val counts = mutableMapOf<ComfortLevel, Int>()
        // Ponto médio de cada trecho ruim, usado como ponto de atenção.
        val attentionPoints = mutableListOf<Pair<Double, Double>>()
        var badRunStart = -1
        for (i in 1 until points.size) {
            // Each edge (i-1 → i) takes the level of its starting point. So counts are per edge,
            // which is why total is points.size - 1.
            val level = levelAt(i - 1)
            counts[level] = (counts[level] ?: 0) + 1
            if (level == ComfortLevel.UNCOMFORTABLE) {
                if (badRunStart < 0) badRunStart = i - 1
            } else if (badRunStart >= 0) {
                // The bad run covers points badRunStart..i-1, so this takes its middle index.
                attentionPoints.add(points[(badRunStart + i - 1) / 2]) // ponto médio do trecho ruim
                badRunStart = -1
            }
            if (level != curLevel) {
                segs.add(RouteSegment(curLevel, cur.toList()))
                // The new segment starts at the previous point. Consecutive segments share a
                // vertex, so the drawn line has no gaps.
                cur = mutableListOf(points[i - 1])
                curLevel = level
            }
            cur.add(points[i])
        }
        segs.add(RouteSegment(curLevel, cur.toList()))
        // The bad run reaches the last point, index size - 1.
        if (badRunStart >= 0) attentionPoints.add(points[(badRunStart + points.size - 1) / 2]) // trecho encosta no destino

        // coerceAtLeast(1) avoids division by zero on a route with one point.
        val total = (points.size - 1).coerceAtLeast(1)
        fun pct(level: ComfortLevel) = ((counts[level] ?: 0) * 100.0 / total).roundToInt()
        val good = pct(ComfortLevel.COMFORTABLE)
        val moderate = pct(ComfortLevel.MODERATE)
        val bad = pct(ComfortLevel.UNCOMFORTABLE)
        val known = good + moderate + bad
        // This is a weighted average over the known part only, and it needs at least 20% known.
        // For example, good 50, moderate 30 and bad 0 give known 80 and (4500 + 1650) / 80 =
        // 76.875, which becomes 77. Percentages are rounded separately, so their sum may differ
        // from 100.
        val index = if (known >= 20) ((good * 90.0 + moderate * 55.0 + bad * 15.0) / known).roundToInt() else null
        return RouteUi(
            segments = segs,
            points = points,
            distanceM = distanceM,
            durationS = durationS,
            pctComfortable = good,
            pctModerate = moderate,
            pctUncomfortable = bad,
            pctUnknown = pct(ComfortLevel.UNKNOWN),
            comfortIndex = index,
            attention = attentionPoints.take(10) // no máximo 10 pontos de atenção
        )
    }

    /**
     * Constrói os trilhos de conforto do registro: quebra o histórico em segmentos contíguos no
     * tempo (gap curto e andada plausível) e dentro deles em trechos por nível de conforto.
     */
    private fun buildTrails(readings: List<ComfortReading>): List<RouteSegment> {
        // One reading or none cannot form a line.
        if (readings.size < 2) return emptyList()
        // Trails follow the time order of the readings, not the order the repository returns them
        // in.
        val sorted = readings.sortedBy { it.timestamp }
        val out = mutableListOf<RouteSegment>()
        var cur = mutableListOf(sorted.first().latitude to sorted.first().longitude)
        var curLevel = sorted.first().comfortLevel
        for (i in 1 until sorted.size) {
            val prev = sorted[i - 1]
            val r = sorted[i]
            // Both conditions must hold: a gap of at most 10 s and a jump of at most 150 m.
            val contiguous = (r.timestamp - prev.timestamp) <= TRAIL_MAX_GAP_MS &&
                !(haversineM(prev.latitude, prev.longitude, r.latitude, r.longitude) > TRAIL_MAX_DIST_M)
            if (!contiguous) {
                // Troca de trip: encerra o trecho e recomeça do ponto atual.
                if (cur.size >= 2) out.add(RouteSegment(curLevel, cur.toList()))
                cur = mutableListOf(r.latitude to r.longitude)
                curLevel = r.comfortLevel
                continue
            }
            if (r.comfortLevel != curLevel) {
                // Mudança de nível: ainda inclui o ponto atual (fecha no ponto de transição).
                cur.add(r.latitude to r.longitude)
                if (cur.size >= 2) out.add(RouteSegment(curLevel, cur.toList()))
                cur = mutableListOf(r.latitude to r.longitude)
                curLevel = r.comfortLevel
            } else {
                cur.add(r.latitude to r.longitude)
            }
        }
        if (cur.size >= 2) out.add(RouteSegment(curLevel, cur.toList()))
        return out
    }

    private fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // Haversine formula with a mean Earth radius of 6371 km. The result is in metres.
        return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }

    private var searchJob: Job? = null
    private var routeJob: Job? = null

    companion object {
        /** Máximo de pontos amostrados por rota para qualificar o trajeto. */
        private const val MAX_QUALITY_POINTS = 400
        /** Toque no mapa relaciona a um ponto marcado até essa distância (m). */
        private const val TAP_MATCH_RADIUS_M = 60.0

        // Critérios de conexão dos trilhos.
        private const val TRAIL_MAX_GAP_MS = 10_000L   // 10 s de lacuna separa trechos
        private const val TRAIL_MAX_DIST_M = 150.0     // pulo > 150 m = troca de trip (não é andada real)
    }
}
