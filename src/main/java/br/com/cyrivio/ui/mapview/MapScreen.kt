/*
 * Map screen built on MapViewModel. It combines a destination search with suggestions, a list of
 * candidate routes with comfort breakdowns, and a Canvas. The Canvas draws stored trails, routes,
 * the destination and the user's position through its own projection, with no map tiles. Taps on
 * the Canvas are converted back to latitude and longitude through the same Projecao and passed to
 * onMapTap; the resulting streetView state opens an evidence sheet. Photo reports use the system
 * camera, which writes into the FileProvider folder; the file goes to submitPotholePhoto only on
 * success. Notices and permission refusals appear through one SnackbarHost.
 */
package br.com.cyrivio.ui.mapview

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import br.com.cyrivio.ui.components.CategoriaOcorrencia
import br.com.cyrivio.ui.components.EvidenceBottomSheet
import br.com.cyrivio.ui.components.SelectableRow
import br.com.cyrivio.ui.components.color
import br.com.cyrivio.ui.stats.formatKm
import br.com.cyrivio.ui.theme.Spacing
import br.com.cyrivio.ui.theme.colorInfo
import br.com.cyrivio.ui.theme.colorUncomfortable
import br.com.cyrivio.ui.theme.colorUnknown
import java.io.File
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Tela do MAPA: busca de destino, rotas qualificadas pelas leituras salvas, desenho dos
 * trajetos e trilhos (sem mapa de fundo), foto da rua ao tocar num ponto marcado e
 * "Relatar buraco" com a câmera do sistema.
 */
@OptIn(ExperimentalMaterial3Api::class) // o SheetState do EvidenceBottomSheet é experimental
@Composable
fun MapScreen(viewModel: MapViewModel = hiltViewModel()) {
    // Every view model flow is collected as Compose state. Apart from the photo path, the screen
    // keeps no copy of view model data.
    val query by viewModel.query.collectAsState()
    val suggestions by viewModel.suggestions.collectAsState()
    val routes by viewModel.routes.collectAsState()
    val selectedRouteIndex by viewModel.selectedRouteIndex.collectAsState()
    val route by viewModel.route.collectAsState()
    val destination by viewModel.destination.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val myLocation by viewModel.myLocation.collectAsState()
    val streetView by viewModel.streetView.collectAsState()
    val notice by viewModel.notice.collectAsState()
    val trails by viewModel.trails.collectAsState()

    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // The scope is needed because showSnackbar suspends and permission callbacks are not
    // coroutines.
    val scope = rememberCoroutineScope()

    // Com a permissão, busca a posição atual (origem das rotas e da foto).
    val pedirLocalizacao = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok -> if (ok) viewModel.refreshMyLocation() }
    // Permission is requested each time the screen enters composition. A refusal leaves myLocation
    // unchanged and shows nothing.
    LaunchedEffect(Unit) { pedirLocalizacao.launch(Manifest.permission.ACCESS_FINE_LOCATION) }

    // Foto em andamento; o caminho sobrevive se a Activity for recriada com a câmera aberta.
    var caminhoFoto by rememberSaveable { mutableStateOf<String?>(null) }
    // Runs when the camera returns. On success the file goes to submitPotholePhoto; on cancel or
    // failure it is deleted. The path is cleared either way, and with no saved path nothing
    // happens.
    val tirarFoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        caminhoFoto?.let { File(it) }?.let { f -> if (ok) viewModel.submitPotholePhoto(f) else f.delete() }
        caminhoFoto = null
    }
    val pedirCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        if (ok) {
            // A câmera do sistema grava em cache/exports/, a pasta que o FileProvider compartilha.
            val f = File(File(context.cacheDir, "exports").apply { mkdirs() }, "buraco_${System.currentTimeMillis()}.jpg")
            // The path is stored before launching because the result callback only receives a
            // success flag and finds the file through caminhoFoto. The millisecond timestamp gives
            // each photo its own name. The authority must match a FileProvider declared for this
            // package, or getUriForFile throws.
            caminhoFoto = f.path
            tirarFoto.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f))
        } else {
            // showSnackbar suspends, so it is launched in the remembered scope instead of being
            // called directly from the callback.
            scope.launch { snackbar.showSnackbar("Permissão da câmera negada.") }
        }
    }

    // Cada aviso novo vira um Snackbar; ao sumir, o aviso é descartado.
    LaunchedEffect(notice) {
        // The effect restarts whenever notice changes, which cancels a snackbar still on screen.
        // dismissNotice runs only after showSnackbar returns, that is, when the bar is dismissed
        // or times out.
        notice?.let {
            snackbar.showSnackbar(it)
            viewModel.dismissNotice()
        }
    }

    // Tudo o que é desenhado entra no enquadramento.
    val pontos = remember(trails, routes, myLocation, destination) {
        buildList {
            trails.forEach { addAll(it.points) }
            routes.forEach { addAll(it.points) }
            myLocation?.let { add(it) }
            destination?.let { add(it.lat to it.lon) }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text("Mapa", style = MaterialTheme.typography.titleLarge)

            OutlinedTextField(
                value = query,
                onValueChange = viewModel::onQueryChange,
                label = { Text("Para onde?") },
                singleLine = true,
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear icon calls the same clearRoute as the Limpar rota button
                        // further down.
                        IconButton(onClick = { viewModel.clearRoute() }) {
                            Icon(Icons.Outlined.Close, contentDescription = "Limpar busca")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            if (suggestions.isNotEmpty()) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    // Dividers go only between entries, never above the first. Choosing an entry
                    // passes the whole PlaceResult to selectDestination.
                    suggestions.forEachIndexed { i, place ->
                        if (i > 0) HorizontalDivider()
                        Text(
                            place.name,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 2,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { viewModel.selectDestination(place) }
                                .padding(Spacing.md),
                        )
                    }
                }
            }

            if (loading) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(Spacing.sm))
                    Text("Calculando rotas…", style = MaterialTheme.typography.bodySmall)
                }
            }
            // The error stays on screen until Fechar calls dismissError.
            error?.let { msg ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Warning, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.width(Spacing.xs))
                    Text(
                        msg,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { viewModel.dismissError() }) { Text("Fechar") }
                }
            }

            // Desenho dos trilhos e rotas; o toque vira lat/lon pela mesma projeção.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            ) {
                // pointerInput is keyed on pontos, so the tap handler restarts when the points
                // change. The projection is rebuilt on each tap from the current size.
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("mapa")
                        .pointerInput(pontos) {
                            detectTapGestures { toque ->
                                if (pontos.isNotEmpty()) {
                                    // Uses the same points and size as the draw pass, so
                                    // coordenada inverts exactly what the user saw.
                                    val (lat, lon) = Projecao(pontos, size.width.toFloat(), size.height.toFloat())
                                        .coordenada(toque)
                                    viewModel.onMapTap(lat, lon)
                                }
                            }
                        },
                ) {
                    // Projecao needs at least one point, because maxOf and minOf throw on an empty
                    // list. With no points nothing is drawn, and the hint text below shows
                    // instead.
                    if (pontos.isEmpty()) return@Canvas
                    val p = Projecao(pontos, size.width, size.height)
                    // Drawing order decides what sits on top: trails first, then grey
                    // alternatives, the focused route segment by segment, attention rings, the
                    // destination, and last the position dot.
                    trails.forEach { desenharLinha(p, it.points, it.level.color().copy(alpha = 0.5f), 3.dp.toPx()) }
                    // Alternativas em cinza por baixo; a rota em foco colorida por trecho.
                    routes.forEachIndexed { i, r ->
                        if (i != selectedRouteIndex) desenharLinha(p, r.points, colorUnknown.copy(alpha = 0.6f), 4.dp.toPx())
                    }
                    // The route at selectedRouteIndex is skipped in the grey pass. The coloured
                    // drawing comes from route, one segment at a time, with its attention points
                    // drawn as hollow rings.
                    route?.let { r ->
                        r.segments.forEach { desenharLinha(p, it.points, it.level.color(), 6.dp.toPx()) }
                        r.attention.forEach { (lat, lon) ->
                            drawCircle(colorUncomfortable, 8.dp.toPx(), p.ponto(lat, lon), style = Stroke(2.dp.toPx()))
                        }
                    }
                    destination?.let { drawCircle(Color.Black, 6.dp.toPx(), p.ponto(it.lat, it.lon)) }
                    // A white 8 dp circle under a 6 dp one leaves a 2 dp white ring around the
                    // position dot.
                    myLocation?.let { (lat, lon) ->
                        drawCircle(Color.White, 8.dp.toPx(), p.ponto(lat, lon))
                        drawCircle(colorInfo, 6.dp.toPx(), p.ponto(lat, lon))
                    }
                }
                // Uses the same empty check as the Canvas, so the hint and the drawing never show
                // together.
                if (pontos.isEmpty()) {
                    Text(
                        "Seus trajetos medidos aparecem aqui.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
            Text(
                "Toque perto de um trecho amarelo ou vermelho para ver a foto da rua.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // Camera permission is requested on every tap, and the capture starts from the
                // permission callback.
                Button(onClick = { pedirCamera.launch(Manifest.permission.CAMERA) }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
                    Spacer(Modifier.width(Spacing.xs))
                    Text("Relatar buraco")
                }
                OutlinedButton(
                    onClick = { pedirLocalizacao.launch(Manifest.permission.ACCESS_FINE_LOCATION) },
                    modifier = Modifier.weight(1f),
                ) {
                    Icon(Icons.Outlined.MyLocation, contentDescription = null)
                    Spacer(Modifier.width(Spacing.xs))
                    Text("Minha localização")
                }
            }

            // The header appears when there is a destination or at least one route. With routes
            // but no destination it reads just Rotas.
            if (destination != null || routes.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        destination?.let { "Destino: ${it.name}" } ?: "Rotas",
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 2,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { viewModel.clearRoute() }) { Text("Limpar rota") }
                }
            }
            // For example, a durationS of 1530 gives 25.5, which roundToInt turns into 26 min; a
            // null comfortIndex shows as a dash. Tapping a row only changes the selection, through
            // selectRoute.
            routes.forEachIndexed { i, r ->
                SelectableRow(
                    icone = Icons.Outlined.DirectionsCar,
                    titulo = "Rota ${i + 1} · ${formatKm(r.distanceM / 1000)} · ${(r.durationS / 60).roundToInt()} min",
                    subtitulo = "Conforto ${r.comfortIndex ?: "—"} · ${r.pctComfortable}% bom · " +
                        "${r.pctModerate}% moderado · ${r.pctUncomfortable}% ruim · ${r.pctUnknown}% sem dados",
                    selecionado = i == selectedRouteIndex,
                    onClick = { viewModel.selectRoute(i) },
                )
            }
        }

        // Placed in the outer Box after the Column, so it overlays the bottom of the screen
        // instead of scrolling with the content.
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // The sheet exists only while streetView is non-null, and closeStreetView on dismiss is what
    // removes it. Severity comes from the point's level label, and the location is shown as
    // latitude and longitude to five decimals.
    streetView?.let { sv ->
        EvidenceBottomSheet(
            categoria = CategoriaOcorrencia.BURACO,
            severidade = sv.level.label,
            local = "%.5f, %.5f".format(sv.lat, sv.lon),
            dataHora = when {
                sv.loading -> "Carregando foto…"
                else -> sv.date ?: "Data desconhecida"
            },
            onDismiss = { viewModel.closeStreetView() },
            foto = {
                val bitmap = sv.bitmap
                when {
                    // A photo takes priority over the loading spinner. With neither a photo nor
                    // loading, the sheet says there is no photo.
                    bitmap != null -> Image(
                        bitmap.asImageBitmap(),
                        contentDescription = "Foto da rua",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                    sv.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                    else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Sem foto deste ponto.", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            },
        )
    }
}

/**
 * Enquadra os pontos (lat, lon) no Canvas numa projeção equiretangular (longitude encolhida
 * pelo cosseno da latitude média), centrada e com margem; [coordenada] é a inversa de [ponto].
 */
private class Projecao(pontos: List<Pair<Double, Double>>, largura: Float, altura: Float) {
    /**
     * maxLat and minLon are the projection's origin and are kept as fields for ponto and
     * coordenada. minLat and maxLon are only needed during init.
     */
    private val maxLat = pontos.maxOf { it.first }
    private val minLon = pontos.minOf { it.second }
    private val cosLat: Double
    private val escala: Double
    private val offX: Double
    private val offY: Double

    init {
        val minLat = pontos.minOf { it.first }
        val maxLon = pontos.maxOf { it.second }
        // Longitude spans are multiplied by the cosine of the mean latitude, so east-west
        // distances match north-south ones near that latitude.
        cosLat = cos(Math.toRadians((minLat + maxLat) / 2))
        val vaoX = (maxLon - minLon) * cosLat
        val vaoY = maxLat - minLat
        // Vão mínimo de ~0,002° (~200 m): um ponto só não vira divisão por zero.
        val margem = 24.0
        // The smaller of the two fits wins, so the whole span fits inside the margins and keeps
        // its aspect ratio. For example, a 1000 by 800 canvas with spans 0.01 wide and 0.005 tall
        // gives 952/0.01 = 95200 and 752/0.005 = 150400, so escala is 95200.
        escala = minOf((largura - 2 * margem) / maxOf(vaoX, 0.002), (altura - 2 * margem) / maxOf(vaoY, 0.002))
        // The offsets centre the drawing using the real spans, not the clamped ones. Continuing
        // the example, offX = (1000 − 952)/2 = 24 and offY = (800 − 476)/2 = 162. A single point
        // has zero spans and lands at the exact centre.
        offX = (largura - vaoX * escala) / 2
        offY = (altura - vaoY * escala) / 2
    }

    /**
     * y uses maxLat minus lat because screen y grows downward, which puts north at the top.
     */
    fun ponto(lat: Double, lon: Double) =
        Offset((offX + (lon - minLon) * cosLat * escala).toFloat(), (offY + (maxLat - lat) * escala).toFloat())

    /**
     * Solves ponto's two equations for lat and lon and returns them in the same (lat, lon) order.
     * A tap at (offX, offY) maps to (maxLat, minLon).
     */
    fun coordenada(o: Offset): Pair<Double, Double> =
        (maxLat - (o.y - offY) / escala) to (minLon + (o.x - offX) / (cosLat * escala))
}

/**
 * Draws one polyline through the projected points, in list order.
 */
private fun DrawScope.desenharLinha(p: Projecao, pontos: List<Pair<Double, Double>>, cor: Color, largura: Float) {
    // Fewer than two points make no line, so this helper never draws a lone point.
    if (pontos.size < 2) return
    val path = Path()
    pontos.forEachIndexed { i, (lat, lon) ->
        val o = p.ponto(lat, lon)
        if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
    }
    // Round caps and joins smooth the ends and corners of thick strokes.
    drawPath(path, cor, style = Stroke(largura, cap = StrokeCap.Round, join = StrokeJoin.Round))
}
