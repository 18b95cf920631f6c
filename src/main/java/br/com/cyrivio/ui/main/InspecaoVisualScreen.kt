/*
 * Shows a full-screen camera preview during a measurement and draws a heads-up display over it,
 * fed by two sources: the MainViewModel state flows (running, camera, photo count, speed) and the
 * PipelineStats counters and candidate list. On first composition it turns on the real-time camera
 * in the view model, waits for the view model to report it, and then requests permissions. The
 * measurement starts only when both location and camera are granted. The preview surface goes to
 * the view model from the AndroidView update block, and a local ModoOverlay state picks which
 * Canvas overlay is drawn on top. Candidate boxes are fractions of the frame, scaled by the Canvas
 * size, and both exit controls stop the measurement before calling onVoltar.
 */
package br.com.cyrivio.ui.main

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import br.com.cyrivio.diagnostico.PipelineStats
import br.com.cyrivio.ui.components.StatusPill
import br.com.cyrivio.ui.components.StatusTom
import br.com.cyrivio.ui.theme.CyriVioTheme
import br.com.cyrivio.ui.theme.Spacing
import br.com.cyrivio.ui.theme.colorDeteccao
import br.com.cyrivio.urbanvision.UrbanCategory
import br.com.cyrivio.util.toKmh
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Tela de INSPEÇÃO VISUAL.
 *
 * Preview da câmera junto com a medição. HUD sobre o vídeo: status de medição e
 * câmera, velocidade atual, contador de ocorrências, aviso de "possível buraco
 * fotografado", botão de parada e um seletor de overlay de detecção (3 estados).
 */
@Composable
fun InspecaoVisualScreen(
    onVoltar: () -> Unit,
    viewModel: MainViewModel = hiltViewModel(),
) {
    // Each collectAsState subscribes for as long as this composable is composed, and every new
    // value recomposes the screen body, including whichever Canvas overlays are active.
    val isRunning by viewModel.isRunning.collectAsState()
    val cameraAtiva by viewModel.cameraAtiva.collectAsState()
    val fotosVisuais by viewModel.fotosVisuais.collectAsState()
    val speedMs by viewModel.currentSpeedMs.collectAsState()
    // Contadores do pipeline usados pelos overlays de diagnóstico.
    val framesAnalisados by PipelineStats.framesAnalisados.collectAsState()
    val componentesEncontrados by PipelineStats.componentesEncontrados.collectAsState()
    val candidatosBrutos by PipelineStats.candidatosBrutos.collectAsState()
    val tracksCriados by PipelineStats.tracksCriados.collectAsState()
    val confirmados by PipelineStats.confirmados.collectAsState()
    val ocorrencias by PipelineStats.ocorrencias.collectAsState()
    // This list feeds the DEMO boxes, the DIAGNOSTICO ovals and the text list in the diagnostic
    // panel; each item's caixa fields are read as fractions of the canvas width and height, not
    // pixels.
    val candidatosAtuais by PipelineStats.candidatosAtuais.collectAsState()
    // Used as the key of the 4s highlight effect below, so each new distinct value restarts that
    // timer; null means there is nothing to highlight.
    val ultimaOcorrenciaPipeline by PipelineStats.ultimaOcorrencia.collectAsState()

    // Overlay de detecção (3 estados): LIMPO → DEMO → DIAGNÓSTICO → LIMPO...
    var modo by remember { mutableStateOf(ModoOverlay.LIMPO) }
    // Only the placeholder text reads this flag; it is set in the launcher callback and nothing
    // here resets it, so after a denial the message stays until cameraAtiva turns true.
    var permissionDenied by remember { mutableStateOf(false) }
    // Aviso "detecção acionada", visível por 3s a cada foto nova.
    var mostrarDeteccao by remember { mutableStateOf(false) }

    // Destaque da última ocorrência do pipeline, visível por 4s.
    var mostrarCirculoOcorrencia by remember { mutableStateOf(false) }

    // Localização e câmera; no Android 13+ também notificações.
    val permissions =
        buildList {
            // Order does not matter to the result check, because the callback looks up each result
            // by permission name.
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.CAMERA)
            // POST_NOTIFICATIONS is requested only on API 33 and above, and its result is never
            // part of the grant check, so refusing it does not block the measurement.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.toTypedArray()
    // The launcher has to be registered during composition, so it is created here and only
    // launched later from the LaunchedEffect.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val granted = results[Manifest.permission.ACCESS_FINE_LOCATION] == true &&
            results[Manifest.permission.CAMERA] == true
        // Each required permission must map to true; a missing entry, such as an empty result map,
        // yields null, which fails the comparison and counts as a denial.
        if (granted) {
            // This is the only place on this screen that starts the measurement, so it never
            // starts without both location and camera granted.
            viewModel.startMeasurement()
        } else {
            permissionDenied = true
        }
    }

    // Ao entrar: liga a câmera, espera cameraTempoReal ficar true e só então pede as
    // permissões; a medição começa no retorno do launcher.
    LaunchedEffect(Unit) {
        // isRunning is the value seen when the effect first runs; if a measurement is already
        // running, the camera switch and the permission request are both skipped.
        if (!isRunning) {
            viewModel.setCameraTempoReal(true)
            // first suspends until cameraTempoReal emits a value accepted by the
            // InspecaoVisualFlag predicate; if the screen leaves composition before that, the
            // coroutine is cancelled and the permission request is never launched.
            viewModel.cameraTempoReal.first(InspecaoVisualFlag()::invoke)
            // Launching only after the wait means the permission dialog appears after the view
            // model has reported the camera state change, not at the same time as the switch.
            launcher.launch(permissions)
        }
    }
    // Cada foto nova reinicia o aviso de detecção.
    LaunchedEffect(fotosVisuais) {
        // The effect is keyed on the count, so each change cancels any running delay and restarts
        // the 3s window; the initial zero shows nothing. Example: photos at t=0s and t=2s keep the
        // banner up until t=5s.
        if (fotosVisuais > 0) {
            mostrarDeteccao = true
            delay(3_000)
            mostrarDeteccao = false
        }
    }

    // Cada nova ocorrência do pipeline mostra o círculo de destaque por 4s.
    LaunchedEffect(ultimaOcorrenciaPipeline) {
        // A new occurrence cancels the previous 4s delay while the flag is still true, so the
        // circle stays visible and disappears 4s after the latest occurrence.
        if (ultimaOcorrenciaPipeline != null) {
            mostrarCirculoOcorrencia = true
            delay(4_000)
            mostrarCirculoOcorrencia = false
        }
    }

    // Box stacks its children in declaration order, so the top bar, speed row, diagnostic panel,
    // banner and stop bar all draw above the preview and the Canvas overlays.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // When the camera is off, neither the preview nor any overlay nor the occurrence highlight
        // is composed; leaving this branch also disposes the DisposableEffect declared inside it.
        if (cameraAtiva) {
            // Camada 1: preview da câmera em tela cheia; o `update` entrega o
            // surfaceProvider ao ViewModel.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    PreviewView(ctx).apply {
                        // COMPATIBLE makes PreviewView render through a TextureView, and
                        // keepScreenOn keeps the display awake while the view is attached.
                        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                        keepScreenOn = true
                    }
                },
                update = { previewView ->
                    viewModel.anexarPreview(previewView.surfaceProvider)
                },
            )
            // Sits inside the cameraAtiva branch, so InspecaoVisualDispose runs both when the camera
            // flag turns false and when the screen leaves composition. It pairs with the anexarPreview
            // done in `update`.
            DisposableEffect(Unit) { InspecaoVisualDispose(viewModel) }

            // DEMO: caixa preenchida por candidato, na cor da categoria, com etiqueta
            // de confiança (confirmado) ou de contagem de hits (em análise).
            if (modo == ModoOverlay.DEMO) {
                // Coordinates are box fractions times canvas size. Example: on a 1080x1920 canvas,
                // left 0.25 and largura 0.5 give x = 270 and w = 540 pixels.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    candidatosAtuais.forEach { c ->
                        val confirmado = c.status == PipelineStats.Status.CONFIRMADO
                        val cor = corDaCategoria(c.categoria)
                        val x = size.width * c.caixa.left
                        val y = size.height * c.caixa.top
                        val w = size.width * c.caixa.largura
                        val h = size.height * c.caixa.altura
                        // A translucent fill is drawn first and the solid outline second;
                        // confirmed candidates get a stronger fill (0.22 vs 0.10 alpha) and a
                        // thicker stroke (6 vs 3 px).
                        drawRect(
                            color = cor.copy(alpha = if (confirmado) 0.22f else 0.10f),
                            topLeft = Offset(x, y),
                            size = Size(w, h),
                        )
                        drawRect(
                            color = cor,
                            topLeft = Offset(x, y),
                            size = Size(w, h),
                            style = Stroke(width = if (confirmado) 6f else 3f),
                        )
                        // A confirmed label is the uppercased category label, two spaces and the
                        // confidence as a whole percent; toInt truncates, so confianca 0.879 shows
                        // 87%. Other statuses show the hit count instead.
                        val rotulo = buildString {
                            append(c.categoria.rotulo.uppercase())
                            if (confirmado) {
                                append("  ")
                                append((c.confianca * 100).toInt())
                                append("%")
                            } else {
                                append("  analisando ${c.hits}x")
                            }
                        }
                        // A native android.graphics.Paint is needed because the text goes to the
                        // native canvas; its sizes are raw pixels, not dp.
                        val paint = android.graphics.Paint().apply {
                            textSize = 30f
                            isFakeBoldText = true
                            color = android.graphics.Color.WHITE
                            setShadowLayer(3f, 0f, 1f, android.graphics.Color.BLACK)
                        }
                        // The measured text width sizes the tag background, so the tag is the text
                        // plus padX (10 px) on each side.
                        val larguraTxt = paint.measureText(rotulo)
                        val padX = 10f; val padY = 12f
                        val altTxt = 38f
                        // The tag sits 3 px above the box top; near the top edge it is clamped to
                        // 0 and overlaps the box instead. Example: y = 20 gives 20 - 38 - 3 = -21,
                        // clamped to 0.
                        val yTag = (y - altTxt - 3f).coerceAtLeast(0f)
                        // The left edge is clamped to [0, width - tag width] so the tag stays on
                        // screen. Example: width 1080, tag 300 px wide, x = 900 gives 780.
                        // coerceAtLeast(0f) keeps the upper bound non-negative when the tag is
                        // wider than the canvas.
                        drawRect(
                            color = cor.copy(alpha = if (confirmado) 0.95f else 0.75f),
                            topLeft = Offset(x.coerceIn(0f, (size.width - larguraTxt - padX * 2).coerceAtLeast(0f)), yTag),
                            size = Size(larguraTxt + padX * 2, altTxt),
                        )
                        // The clamp is repeated so the text lines up with its background, shifted
                        // right by padX. The baseline at yTag + 26 keeps the glyphs inside the 38
                        // px band.
                        drawContext.canvas.nativeCanvas.drawText(
                            rotulo,
                            x.coerceIn(0f, (size.width - larguraTxt - padX * 2).coerceAtLeast(0f)) + padX,
                            yTag + altTxt - padY,
                            paint,
                        )
                    }
                }
            }

            // Here color encodes only status (green confirmed, amber otherwise), not category,
            // unlike the DEMO overlay.
            if (modo == ModoOverlay.DIAGNOSTICO) {
                // Oval por candidato com rótulo de categoria, track, status e hits.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    candidatosAtuais.forEach { c ->
                        val corLocal = if (c.status == PipelineStats.Status.CONFIRMADO) {
                            Color(0xFF4CAF50)
                        } else {
                            Color(0xFFFFC107)
                        }
                        val x = size.width * c.caixa.left
                        val y = size.height * c.caixa.top
                        val w = size.width * c.caixa.largura
                        val h = size.height * c.caixa.altura
                        // The oval is inscribed in the candidate's box rectangle, using the same
                        // scaling as the DEMO boxes.
                        drawOval(
                            color = corLocal,
                            topLeft = Offset(x, y),
                            size = Size(w, h),
                            style = Stroke(width = 6f),
                        )
                        // Rótulo acima do canto superior esquerdo da caixa.
                        val tag = "${c.categoria.rotulo.uppercase()} #${c.trackId} " +
                            "${c.status.name} (${c.hits}x)"
                        // The baseline sits 12 px above the box but never higher than 24 px from
                        // the top, so the text is not cut off. Example: y = 10 gives -2, clamped
                        // to 24.
                        drawContext.canvas.nativeCanvas.drawText(
                            tag,
                            x,
                            (y - 12f).coerceAtLeast(24f),
                            android.graphics.Paint().apply {
                                color = android.graphics.Color.WHITE
                                textSize = 32f
                                isFakeBoldText = true
                                setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
                            },
                        )
                    }
                }
            }

            // Destaque da última ocorrência: oval 12% maior que a caixa, com o código
            // da ocorrência numa etiqueta acima.
            val ocorrenciaAtual = ultimaOcorrenciaPipeline
            // The delegated state is copied into a local val so it can be smart-cast to non-null
            // inside the Canvas lambda. The circle needs both the 4s flag and an occurrence
            // present.
            if (mostrarCirculoOcorrencia && ocorrenciaAtual != null) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val margem = 0.12f
                    val cx = size.width * ocorrenciaAtual.caixa.centroX
                    val cy = size.height * ocorrenciaAtual.caixa.centroY
                    // Radii are half the box size enlarged by margem. Example: largura 0.2 on a
                    // 1000 px canvas gives 1000 * 0.2 / 2 * 1.12 = 112 px instead of 100.
                    val raioX = size.width * ocorrenciaAtual.caixa.largura / 2f * (margem + 1f)
                    val raioY = size.height * ocorrenciaAtual.caixa.altura / 2f * (1f + margem)
                    val cor = colorDeteccao
                    // topLeft is the centre minus the radii, so the oval is centred on the box
                    // centre and extends equally on all sides.
                    drawOval(
                        color = cor,
                        topLeft = Offset(cx - raioX, cy - raioY),
                        size = Size(raioX * 2f, raioY * 2f),
                        style = Stroke(width = 7f),
                    )
                    val paintTexto = android.graphics.Paint().apply {
                        color = android.graphics.Color.BLACK
                        textSize = 34f
                        isFakeBoldText = true
                    }
                    val larguraTexto = paintTexto.measureText(ocorrenciaAtual.codigo)
                    // The label is centred on cx, 12 px of padding on each side, then clamped into
                    // the canvas horizontally; its width is the text plus 24 px.
                    val labelLeft = (cx - larguraTexto / 2f - 12f).coerceIn(0f, size.width - larguraTexto - 24f)
                    // The 44 px label sits right above the oval's top; when that would pass the
                    // top of the canvas it is held 8 px below it.
                    val labelTop = (cy - raioY - 44f).coerceAtLeast(8f)
                    drawRect(
                        color = cor,
                        topLeft = Offset(labelLeft, labelTop),
                        size = Size(larguraTexto + 24f, 44f),
                    )
                    // The text starts 12 px inside the label, with its baseline 30 px below the
                    // label top, inside the 44 px height.
                    drawContext.canvas.nativeCanvas.drawText(
                        ocorrenciaAtual.codigo,
                        labelLeft + 12f,
                        labelTop + 30f,
                        paintTexto,
                    )
                }
            }
        } else {
            // Estado "abrindo câmera" (antes da permissão/medição começarem).
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Shown whenever cameraAtiva is false: first while waiting for the camera and
                // permissions, and again after a denial with the denial message.
                Text(
                    if (permissionDenied) {
                        "Permissão negada — câmera e localização são necessárias."
                    } else {
                        "Abrindo a câmera…"
                    },
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // -- TOPO: voltar + modo de detecção + status -------------------------------
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent)
                    )
                )
                .padding(bottom = Spacing.lg),
        ) {
            // Barra superior: voltar + label "INSPEÇÃO VISUAL" + toggle de overlay.
            Row(
                modifier = Modifier
                    .padding(top = Spacing.xs),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Stops the measurement before navigating back, the same sequence as the bottom
                // stop button.
                IconButton(onClick = {
                    viewModel.stopMeasurement(); onVoltar()
                }) {
                    Icon(
                        Icons.Outlined.ArrowBack,
                        contentDescription = "Voltar",
                        tint = Color.White,
                    )
                }
                Text(
                    "INSPEÇÃO VISUAL",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.weight(1f))
                // Cada toque avança para o próximo modo de overlay.
                TextButton(onClick = { modo = modo.proximo() }) {
                    // The label names the current mode; tapping advances it through proximo.
                    Text(
                        text = when (modo) {
                            ModoOverlay.LIMPO -> "Detecção: off"
                            ModoOverlay.DEMO -> "Detecção: demonstração"
                            ModoOverlay.DIAGNOSTICO -> "Detecção: diagnóstico"
                        },
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // Badges: medição + câmera.
            Row(
                modifier = Modifier
                    .padding(start = Spacing.lg, top = Spacing.xs),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Both pills are read directly from the view model flows, so they update as soon
                // as measurement or camera state changes.
                StatusPill(
                    texto = "Medição ${if (isRunning) "ativa" else "parada"}",
                    tom = if (isRunning) StatusTom.OK else StatusTom.NEUTRO,
                )
                StatusPill(
                    texto = "Câmera ${if (cameraAtiva) "ativa" else "off"}",
                    tom = if (cameraAtiva) StatusTom.OK else StatusTom.NEUTRO,
                )
            }
        }

        // -- VELOCIDADE + CONTADOR (abaixo da barra superior) -------------------------
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(start = Spacing.lg, top = 84.dp, end = Spacing.lg),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Velocidade grande, alinhada à esquerda.
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Start,
            ) {
                // toKmh converts the collected speed, and "%.0f" formats it with no decimals,
                // rounding, so 45.6 shows as 46.
                Text(
                    "%.0f".format(speedMs.toKmh()),
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.displaySmall,
                )
                Text(
                    " km/h",
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
            }
            // Contador de fotos à direita.
            Box(
                Modifier
                    .clip(RoundedCornerShape(100.dp))
                    .background(Color.Black.copy(alpha = 0.4f))
                    .padding(horizontal = Spacing.md, vertical = 6.dp),
            ) {
                // The singular form is used only when the count is exactly 1; 0 reads "0
                // ocorrências".
                Text(
                    "$fotosVisuais ocorrência${if (fotosVisuais == 1) "" else "s"}",
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }

        // -- DIAGNÓSTICO VISUAL (painel de contadores do pipeline) --------------------
        // Só aparece no modo DIAGNÓSTICO, abaixo da linha de velocidade/contador.
        if (modo == ModoOverlay.DIAGNOSTICO) {
            // The fixed 156dp top offset places the panel below the speed row, which starts at
            // 84dp. fillMaxWidth(0.62f) comes after the padding, so it takes 62% of the width left
            // inside it.
            Column(
                modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = Spacing.lg, top = 156.dp, end = Spacing.lg)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(Spacing.md)
                        .fillMaxWidth(fraction = 0.62f),
            ) {
                Text(
                    "DIAGNÓSTICO VISUAL · v0.9.79-debug (build 35)",
                    color = Color(0xFFFFC107),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(4.dp))
                // Each row shows one PipelineStats counter as label and value; the values are the
                // collected states declared at the top of the screen.
                DiagLinha("Frames analisados", framesAnalisados.toString())
                DiagLinha("Componentes encontrados", componentesEncontrados.toString())
                DiagLinha("Candidatos (bruto)", candidatosBrutos.toString())
                DiagLinha("Tracks criados", tracksCriados.toString())
                DiagLinha("Confirmados", confirmados.toString())
                DiagLinha("Ocorrências", ocorrencias.toString())
                // The empty-list message tells two cases apart: no frame analysed yet, versus
                // frames analysed but no candidate being tracked.
                if (candidatosAtuais.isEmpty()) {
                    Text(
                        if (framesAnalisados == 0) "aguardando primeiro frame…" else "nenhum candidato rastreado agora",
                        color = Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    // One line per tracked candidate, using the same confirmed/other split as the
                    // oval overlay but in lighter shades.
                    candidatosAtuais.forEach { c ->
                        val corLinha = if (c.status == PipelineStats.Status.CONFIRMADO) {
                            Color(0xFF81C784)
                        } else {
                            Color(0xFFFFD54F)
                        }
                        Text(
                            "Candidato #${c.trackId} · ${c.categoria.rotulo} · ${c.status.name} (${c.hits}x)",
                            color = corLinha,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        // -- AVISO de detecção (3s após cada foto nova) -------------------------------
        if (mostrarDeteccao) {
            // The 108dp bottom padding lifts the banner above the stop button bar, which is also
            // aligned to the bottom.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = Spacing.lg, end = Spacing.lg, bottom = 108.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF14100A).copy(alpha = 0.9f))
                    .padding(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                Icon(
                    Icons.Outlined.Warning,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.tertiary,
                )
                Column {
                    Text(
                        "Possível buraco fotografado",
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        "a posição é a do momento do tranco",
                        color = Color.White.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // -- BARRA INFERIOR: botão de parada ----------------------------------------
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f))
                    )
                )
                .padding(Spacing.lg),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Same stop-then-navigate sequence as the back arrow; the preview detaches through the
            // DisposableEffect when the screen leaves composition.
            Button(
                onClick = {
                    viewModel.stopMeasurement(); onVoltar()
                },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                shape = RoundedCornerShape(100.dp),
            ) {
                Icon(Icons.Outlined.Stop, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Parar coleta", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

// Função auxiliar de desenho — não é @Composable (tela usa Canvas puro).
// Buraco em vermelho, pavimento ruim em âmbar, demais categorias em azul claro.
private fun corDaCategoria(categoria: UrbanCategory): Color = when (categoria) {
    // The when has an else branch, so any other category, including ones added later to
    // UrbanCategory, falls into the light blue.
    UrbanCategory.BURACO -> Color(0xFFFF3D3D) // vermelho buraco
    UrbanCategory.PAVIMENTO_RUIM -> Color(0xFFFFA000) // âmbar pavimento
    else -> Color(0xFF29B6F6) // azul claro
}

/**
 * One label/value pair per row, the label pushed left and the value right by SpaceBetween across
 * the full width.
 */
@Composable
private fun DiagLinha(rotulo: String, valor: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            rotulo,
            color = Color.White.copy(alpha = 0.75f),
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            valor,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Renders only a single DiagLinha inside the theme, with no view model or camera, so the screen
 * can be previewed without a device.
 */
@Preview
@Composable
private fun InspecaoVisualHudPreview() {
    CyriVioTheme {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            DiagLinha("Frames analisados", "0")
        }
    }
}

// Estados visuais do overlay da inspeção visual (3):
//   LIMPO → DEMO → DIAGNÓSTICO → LIMPO ...
private enum class ModoOverlay {
    LIMPO, // sem overlay
    DEMO, // caixas por categoria com rótulo de confiança ou de hits
    DIAGNOSTICO, // ovais por track + painel de contadores do pipeline
    ;
    /**
     * The when has no else, so adding an entry to ModoOverlay forces this cycle, and the toggle
     * label's when, to handle it.
     */
    fun proximo(): ModoOverlay = when (this) {
        LIMPO -> DEMO
        DEMO -> DIAGNOSTICO
        DIAGNOSTICO -> LIMPO
    }
}
