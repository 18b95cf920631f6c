/*
 * Builds a camera calibration screen that shows, over the rear camera preview, the bands the
 * detectors read and what the two detectors found there, in pictures and in text, for each band.
 * Once camera permission is granted, the screen shows a preview with per-frame diagnosis, a lens
 * card and a log viewer. Each analysed frame goes through both detectors on a single background
 * executor. The results are written into Compose state holders that the overlay Canvas and the
 * text panels read. The lens card turns the measured vertical field of view, a typed phone height
 * and a typed tilt into ground distances for each band.
 */
package br.com.cyrivio.ui.diagnostico

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import br.com.cyrivio.camera.BuracoVisualDetector
import br.com.cyrivio.camera.CriterioDiagnostico
import br.com.cyrivio.camera.DiagnosticoFaixa
import br.com.cyrivio.camera.TexturaVisualDetector
import br.com.cyrivio.diagnostico.DiagnosticoLog
import br.com.cyrivio.ui.theme.Spacing
import br.com.cyrivio.ui.theme.colorDeteccao
import java.util.concurrent.Executors
import kotlin.math.atan
import kotlin.math.tan

/**
 * Tela de diagnóstico da câmera: mostra o visor da câmera traseira com as faixas
 * que o detector analisa, o porquê de cada disparo, a abertura medida da lente e
 * o log do pipeline.
 */
@Composable
fun DiagnosticoScreen() {
    val contexto = LocalContext.current
    // The first value comes from the current permission check, so a grant from an earlier session
    // skips the button. After that, only the launcher callback changes it.
    var temPermissao by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(contexto, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // The launcher's callback receives the user's answer, and recomposition then swaps the button
    // for the camera sections.
    val pedir = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        temPermissao = it
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Calibração da câmera", style = MaterialTheme.typography.titleLarge)
        Text(
            "Versão 0.9.79-debug · build 35",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            "As faixas coloridas são exatamente o que o detector analisa. Prenda o " +
                "celular como vai rodar e confira se elas caem sobre a via.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // The preview, the lens card and the log are all inside this branch, so none of them is
        // composed, and no camera or Camera2 query runs, until permission is granted.
        if (!temPermissao) {
            Button(onClick = { pedir.launch(Manifest.permission.CAMERA) }) {
                Text("Permitir câmera")
            }
        } else {
            VisorComFaixas()
            FichaDaLente()
            LogDoPipeline()
        }
    }
}

/**
 * Log persistido do pipeline, lido de [DiagnosticoLog]: permite atualizar,
 * compartilhar o arquivo e limpar o registro.
 */
@Composable
private fun LogDoPipeline() {
    val contexto = LocalContext.current
    // The lines are read once when the composable first enters composition. New log entries appear
    // only when the refresh button is pressed; they are not observed live.
    var linhas by remember { mutableStateOf(DiagnosticoLog.linhasRecentes()) }
    HorizontalDivider()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Log do pipeline (VISUAL → TRACK → CONFIRMATION → EVIDENCE → GPS → OCCURRENCE → QUEUE → UPLOAD)",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.weight(1f),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
        Button(onClick = { linhas = DiagnosticoLog.linhasRecentes() }) { Text("Atualizar") }
        // Sharing exits silently when there is no log path or the file has not been written yet.
        // If so, pressing the button does nothing.
        OutlinedButton(onClick = {
            val arquivo = DiagnosticoLog.arquivoLog() ?: return@OutlinedButton
            if (!arquivo.exists()) return@OutlinedButton
            val uri = FileProvider.getUriForFile(
                contexto,
                "${contexto.packageName}.fileprovider",
                arquivo,
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this flag, the app chosen in the chooser could not open the content URI,
                // because the file stays private to this app.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            contexto.startActivity(Intent.createChooser(intent, "Compartilhar log do pipeline"))
        }) { Text("Compartilhar") }
        // The log store and the local list are cleared together, so the empty-state message shows
        // at once without pressing refresh.
        OutlinedButton(onClick = {
            DiagnosticoLog.limpar()
            linhas = emptyList()
        }) { Text("Limpar") }
    }
    if (linhas.isEmpty()) {
        Text(
            "Nenhum evento registrado ainda nesta instalação — rode uma medição com " +
                "Inspeção Visual.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        val texto = linhas.takeLast(80).joinToString("\n")
        Text(
            texto,
            style = MaterialTheme.typography.bodySmall.copy(
                fontFamily = FontFamily.Monospace,
                fontSize = 10.sp,
            ),
        )
    }
}

@Composable
private fun VisorComFaixas() {
    val contexto = LocalContext.current
    val dono = LocalLifecycleOwner.current
    // The analyzer receives these state holders themselves, not their values, so it can write new
    // results from the executor thread. The delegated vals below are read-only views for this
    // composable.
    val estadoResolucao = remember { mutableStateOf("—") }
    val resolucao by estadoResolucao
    // The texture detector is built around the same hole detector instance, and both are
    // remembered, so they survive recomposition for the life of this composable.
    val detector = remember { BuracoVisualDetector() }
    val texturaDetector = remember { TexturaVisualDetector(detector) }
    // A single thread means frames are analysed one at a time, in order, away from the main
    // thread.
    val executor = remember { Executors.newSingleThreadExecutor() }
    val estadoBuraco = remember { mutableStateOf<List<DiagnosticoFaixa>>(emptyList()) }
    val diagBuraco by estadoBuraco
    val estadoTextura = remember { mutableStateOf<List<DiagnosticoFaixa>>(emptyList()) }
    val diagTextura by estadoTextura
    // The effect is keyed on Unit, so it runs once. The result built from the executor is what
    // runs when this composable leaves composition.
    DisposableEffect(Unit) { VisorComFaixasExecutorDispose(executor) }

    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(9f / 16f),
        contentAlignment = Alignment.TopStart,
    ) {
        // The factory runs once when the view is created. The camera is bound here rather than in
        // a recomposable path, so recomposition does not rebind it.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                val view = PreviewView(ctx).apply {
                    // COMPATIBLE usa TextureView no lugar do SurfaceView padrão.
                    scaleType = PreviewView.ScaleType.FIT_CENTER
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                }
                val futuro = ProcessCameraProvider.getInstance(ctx)
                futuro.addListener({
                    // Any failure while getting the provider or binding is swallowed. The preview
                    // then stays blank, and the panels keep showing their waiting message.
                    runCatching {
                        val provider = futuro.get()
                        // Pede 1280x720; sem ela, a mais próxima acima e depois abaixo.
                        val seletor = ResolutionSelector.Builder()
                            .setResolutionStrategy(
                                ResolutionStrategy(
                                    android.util.Size(1280, 720),
                                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                                ),
                            )
                            .build()
                        // Preview and analysis share one resolution selector, so both ask for the
                        // same target size and fallback rule.
                        val preview = Preview.Builder()
                            .setResolutionSelector(seletor)
                            .build().also { it.setSurfaceProvider(view.surfaceProvider) }
                        // RGBA_8888 output gives the detectors packed RGBA pixels instead of YUV
                        // planes. With keep-only-latest, frames that arrive while one is still
                        // being analysed are dropped, not queued.
                        val analise = ImageAnalysis.Builder()
                            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .setResolutionSelector(seletor)
                            .build()
                        // Diagnóstico puro: roda os detectores só para mostrar o resultado na tela.
                        analise.setAnalyzer(
                            executor,
                            VisorComFaixasAnalyzer(
                                this@Box, detector, texturaDetector, estadoResolucao, estadoBuraco, estadoTextura,
                            ),
                        )
                        // Unbinding everything first prevents a clash with use cases left bound to
                        // the same lifecycle owner, for example if the view is created again.
                        provider.unbindAll()
                        provider.bindToLifecycle(
                            dono,
                            CameraSelector.DEFAULT_BACK_CAMERA,
                            preview,
                            analise,
                        )
                    }
                }, ContextCompat.getMainExecutor(ctx))
                view
            },
        )
        // Faixas fixas que o detector lê: Longe [0.35-0.55], Meio [0.55-0.75] e
        // Perto [0.75-0.95] na vertical; recorte central de 0.25-0.75 na horizontal.
        Canvas(Modifier.fillMaxSize()) {
            // The horizontal crop spans the middle half of the canvas. On a 1080 px wide canvas,
            // the bands run from x 270 to x 810.
            val esq = size.width * 0.25f
            val dir = size.width * 0.75f
            // This 0.20 band height and the 0.35 start are repeated in FichaDaLente. The two must
            // change together, or the distances shown will no longer match the bands drawn.
            val altura = 0.20f
            val cores = listOf(Color(0xFF4FC3F7), Color(0xFFFFD54F), Color(0xFF81C784))
            // With i equal to 0, 1 and 2, t is 0.35, 0.55 and 0.75, and each rectangle ends at t
            // plus 0.20. Each band therefore starts where the previous one ends.
            repeat(3) { i ->
                val t = 0.35f + i * altura
                val topo = size.height * t
                val base = size.height * (t + altura)
                drawRect(
                    color = cores[i % cores.size],
                    topLeft = Offset(esq, topo),
                    size = Size(dir - esq, base - topo),
                    style = Stroke(width = 3f),
                )
            }
            // Contornos das componentes vindas do mesmo `diagnosticar(imagem)` que
            // alimenta o painel abaixo: traço grosso = passou; esmaecido = rejeitada.
            for (d in diagBuraco) for (c in d.componentes) {
                // Component boxes hold fractions of the analysed frame, which are scaled by the
                // canvas size. A box with left 0.4 on a 1080 px canvas starts at x 432.
                drawRect(
                    color = if (c.passou) colorDeteccao else colorDeteccao.copy(alpha = 0.35f),
                    topLeft = Offset(size.width * c.caixa.left, size.height * c.caixa.top),
                    size = Size(size.width * c.caixa.largura, size.height * c.caixa.altura),
                    style = Stroke(width = if (c.passou) 6f else 2f),
                )
            }
            // Mesmos contornos para o detector de textura, em laranja.
            for (d in diagTextura) for (c in d.componentes) {
                val corOpaca = Color(0xFFFF9800)
                drawRect(
                    color = if (c.passou) corOpaca else corOpaca.copy(alpha = 0.35f),
                    topLeft = Offset(size.width * c.caixa.left, size.height * c.caixa.top),
                    size = Size(size.width * c.caixa.largura, size.height * c.caixa.altura),
                    style = Stroke(width = if (c.passou) 6f else 2f),
                )
            }
        }
    }
    // These are counts of bands that fired, not of components. Two passing components in one band
    // still count as 1.
    val totalBuraco = diagBuraco.count { it.passou }
    val totalTextura = diagTextura.count { it.passou }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The resolution text stays "—" until the first frame is analysed. It then shows the size
        // the camera actually delivered, which may differ from the 1280x720 request.
        Text("Análise em $resolucao", style = MaterialTheme.typography.labelMedium)
        Text(
            // Quantas faixas dispararam no último quadro, por tipo.
            "🔴 $totalBuraco buraco · 🟠 $totalTextura textura",
            color = if (totalBuraco + totalTextura == 0) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.error
            },
            style = MaterialTheme.typography.labelMedium,
        )
    }
    HorizontalDivider()
    Text(
        "Por que disparou (ou não) — valor medido × limiar, faixa a faixa",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall,
    )
    PainelDiagnostico("Buraco (mancha escura)", colorDeteccao, diagBuraco)
    Spacer(Modifier.height(Spacing.sm))
    PainelDiagnostico(
        "Pavimento rugoso (trinca/desagregação)",
        Color(0xFFFF9800),
        diagTextura,
    )
}

/**
 * Relatório em texto do diagnóstico: por que cada componente disparou (ou não),
 * critério a critério, valor medido contra o limiar.
 */
@Composable
private fun PainelDiagnostico(
    titulo: String,
    cor: Color,
    diagnosticos: List<DiagnosticoFaixa>,
) {
    // Band indices 0, 1 and 2 map to these names. Any other index is shown as "Faixa n", so an
    // unexpected index still displays instead of failing.
    val nomesFaixa = listOf("Longe", "Meio", "Perto")
    Text(titulo, color = cor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
    // An empty list means no frame has been analysed yet. This differs from a band with no data,
    // which is reported per band below.
    if (diagnosticos.isEmpty()) {
        Text(
            "aguardando quadro…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    for (d in diagnosticos) {
        val nome = if (d.faixa in nomesFaixa.indices) nomesFaixa[d.faixa] else "Faixa ${d.faixa}"
        // A band without data shows the detector's reason and skips the component listing. The
        // band summary and its criteria are therefore only shown for bands that have data.
        if (!d.temDados) {
            Text(
                "$nome: sem dado — ${d.motivoSemDados}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            continue
        }
        // A band can contain passing components without firing itself, so the band's own flag and
        // the count of approved components are shown separately.
        val aprovados = d.componentes.count { it.passou }
        Text(
            "$nome — ${d.componentes.size} componente(s), $aprovados aprovado(s)" +
                (if (d.passou) " ✓ disparou" else ""),
            color = if (d.passou) cor else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodySmall,
        )
        if (d.componentes.isEmpty()) {
            Text(
                "   nenhuma região escura encontrada nesta faixa",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        for (c in d.componentes) {
            Text(
                "   componente #${c.id} [${c.categoria.rotulo}]" + (if (c.passou) " ✓" else " ✗"),
                color = if (c.passou) cor else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall,
            )
            // Each component lists every criterion, passed or not, so a rejected component shows
            // which test failed.
            for (crit in c.criterios) LinhaCriterio(crit)
        }
    }
}

@Composable
private fun LinhaCriterio(c: CriterioDiagnostico) {
    // The bound text depends on which limits the criterion has: both limits give a range, one
    // limit gives an inequality, and no limit gives a dash. For example, a minimum of 0.3 and no
    // maximum gives "≥ 0.30".
    val limite = when {
        c.minimo != null && c.maximo != null -> "%.2f–%.2f".format(c.minimo, c.maximo)
        c.minimo != null -> "≥ %.2f".format(c.minimo)
        c.maximo != null -> "≤ %.2f".format(c.maximo)
        else -> "—"
    }
    Text(
        "   ${if (c.passou) "✓" else "✗"} ${c.nome}: %.2f (%s)".format(c.valor, limite),
        color = if (c.passou) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.error
        },
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun FichaDaLente() {
    val contexto = LocalContext.current
    // The lens is read once per composition through Camera2, independently of the CameraX binding
    // above.
    val lente = remember { medirLente(contexto) }
    // Both fields hold raw text and are parsed on every recomposition, so typing updates the
    // distances at once.
    var alturaM by remember { mutableStateOf("1.4") }
    var pitchGraus by remember { mutableStateOf("20") }

    HorizontalDivider()
    Text("Abertura medida no aparelho", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    // Returning here hides the height and tilt inputs, because every distance needs the vertical
    // field of view.
    if (lente == null) {
        Text(
            "Não foi possível ler a abertura da lente neste aparelho.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    Text(
        "Horizontal %.1f° · Vertical %.1f°".format(lente.horizontalGraus, lente.verticalGraus),
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        "Sensor %.1f×%.1f mm · focal %.1f mm".format(
            lente.sensorLarguraMm,
            lente.sensorAlturaMm,
            lente.focalMm,
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    Spacer(Modifier.height(Spacing.sm))
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
        OutlinedTextField(
            value = alturaM,
            onValueChange = { alturaM = it },
            label = { Text("Altura do celular (m)") },
            modifier = Modifier.weight(1f),
            singleLine = true,
        )
        OutlinedTextField(
            value = pitchGraus,
            onValueChange = { pitchGraus = it },
            label = { Text("Inclinação p/ baixo (°)") },
            modifier = Modifier.weight(1f),
            singleLine = true,
        )
    }

    // Distância no chão até o ponto que cada borda de faixa enxerga (geometria pura).
    val h = alturaM.toFloatOrNull()
    val pitch = pitchGraus.toFloatOrNull()
    // toFloatOrNull does not accept a decimal comma, so "1,4" counts as missing. A zero or
    // negative height is rejected, while a negative tilt is accepted and usually leads to "above
    // the horizon".
    if (h == null || pitch == null || h <= 0f) {
        Text("Informe altura e inclinação para calcular as distâncias.", style = MaterialTheme.typography.bodySmall)
        return
    }

    Spacer(Modifier.height(Spacing.sm))
    Text("O que cada faixa cobre", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    // This must match the band height drawn on the preview canvas.
    val alturaFaixa = 0.20f
    val nomes = listOf("Longe", "Meio", "Perto")
    // A maior distância (topo das faixas) e a menor (base) definem a janela total coberta.
    var maisLonge = 0f
    // These start values are sentinels. The summary card below appears only when at least one band
    // top and one band bottom produced a real distance.
    var maisPerto = Float.MAX_VALUE
    repeat(3) { i ->
        val t = 0.35f + i * alturaFaixa
        val base = t + alturaFaixa
        // The top edge has the smaller fraction, so its ray points closer to the horizon and gives
        // the larger distance. The range is therefore printed base first, from near to far.
        val vDistanciaTopo = distancia(t, h, pitch, lente.verticalGraus)
        val vDistanciaBase = distancia(base, h, pitch, lente.verticalGraus)
        // When the Longe top is above the horizon, the farthest point falls back to the Meio top.
        // The window then reflects only the bands that reach the ground.
        if (vDistanciaTopo != null && vDistanciaTopo > maisLonge) maisLonge = vDistanciaTopo
        if (vDistanciaBase != null && vDistanciaBase < maisPerto) maisPerto = vDistanciaBase
        val faixaNome = if (i in nomes.indices) nomes[i] else "Faixa $i"
        val distanciaMetros = if (vDistanciaTopo == null || vDistanciaBase == null) {
            "acima do horizonte"
        } else {
            "%.1f – %.1f m".format(vDistanciaBase, vDistanciaTopo)
        }
        Text("$faixaNome: $distanciaMetros", style = MaterialTheme.typography.bodyMedium)
    }

    if (maisLonge > 0f && maisPerto < Float.MAX_VALUE) {
        // Worked example with a 60 degree vertical field of view, height 1.4 m and tilt 20
        // degrees: the Longe top is about 7.2 m away and the Perto base about 1.3 m. The window is
        // about 5.9 m, which passes the target.
        val janela = maisLonge - maisPerto
        Spacer(Modifier.height(Spacing.sm))
        // 4,4 m: o que o carro anda entre análises a 40 km/h.
        val janelaAlvo = 4.4f
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (janela >= janelaAlvo) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.errorContainer
                },
            ),
        ) {
            Column(Modifier.padding(Spacing.md), verticalArrangement = Arrangement.Top) {
                Text(
                    "Janela total: %.1f m de asfalto".format(janela),
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                )
                Text(
                    if (janela >= janelaAlvo) {
                        "Cobre os 4,4 m que o carro anda entre análises a 40 km/h. Sem buraco de cobertura."
                    } else {
                        "⚠️ Menor que os 4,4 m que o carro anda entre análises a 40 km/h — sobra asfalto sem olhar. Considere inclinar menos o celular."
                    },
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** Analisa um quadro da câmera com os dois detectores e publica o resultado nos estados do visor. */
fun analisarQuadro(
    boxScope: BoxScope,
    detector: BuracoVisualDetector,
    texturaDetector: TexturaVisualDetector,
    resolucao: MutableState<String>,
    diagBuraco: MutableState<List<DiagnosticoFaixa>>,
    diagTextura: MutableState<List<DiagnosticoFaixa>>,
    imagem: ImageProxy,
) {
    // Failures in either detector are swallowed. The states keep what was written before the
    // failure, which can leave the hole result updated and the texture result from an older frame.
    runCatching {
        resolucao.value = "${imagem.width}×${imagem.height}"
        diagBuraco.value = detector.diagnosticar(imagem)
        // Both detectors read the same ImageProxy, one after the other, before it is closed.
        diagTextura.value = texturaDetector.diagnosticar(imagem)
    }
    // The proxy is closed outside runCatching, so it is released even when analysis throws. With
    // keep-only-latest, CameraX sends no new frame until this close happens.
    imagem.close()
}

/** Abertura da lente traseira (graus) e dimensões do sensor e da focal (mm). */
private class Lente(
    val horizontalGraus: Float,
    val verticalGraus: Float,
    val focalMm: Float,
    val sensorLarguraMm: Float,
    val sensorAlturaMm: Float,
)

/** Lê a câmera traseira via Camera2 e calcula a abertura a partir do sensor e da focal. */
private fun medirLente(contexto: Context): Lente? = runCatching {
    /**
     * Any exception from the camera service, such as an unavailable camera, is turned into null by
     * getOrNull at the end.
     */
    val mgr = contexto.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Only the first rear-facing ID in the list is used. On phones with several rear cameras, this
     * may not be the one CameraX binds as the default back camera.
     */
    val id = mgr.cameraIdList.firstOrNull { idCam ->
        mgr.getCameraCharacteristics(idCam)
            .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
    } ?: return null
    val c = mgr.getCameraCharacteristics(id)
    val sensor = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: return null
    /**
     * Only the first listed focal length is used. A value that is zero or negative is rejected,
     * because the field of view would divide by it.
     */
    val focal = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()
        ?: return null
    if (focal <= 0f) return null
    // Celular em pé (quadro 9:16): o lado menor do sensor fica na horizontal e o maior na vertical.
    val maiorMm = maxOf(sensor.width, sensor.height)
    val menorMm = minOf(sensor.width, sensor.height)
    Lente(
        horizontalGraus = fov(focal, menorMm),
        verticalGraus = fov(focal, maiorMm),
        focalMm = focal,
        sensorLarguraMm = maiorMm,
        sensorAlturaMm = menorMm,
    )
}.getOrNull()

/**
 * Pinhole field of view is 2·atan(side / (2·focal)). Example: a 6.4 mm side with a 4.0 mm focal
 * gives atan(0.8) ≈ 38.7°, or about 77.3° in total.
 */
private fun fov(focalMm: Float, sensorMm: Float): Float =
    Math.toDegrees(2.0 * atan((sensorMm / (2f * focalMm)).toDouble())).toFloat()

/**
 * Distância no chão (em metros) até o ponto que o raio da fatia com fração [fracao]
 * (0 = topo do quadro, 1 = base) atinge, dado que a câmera está a [alturaM] do chão
 * olhando [pitchGraus] abaixo da horizontal e que o centro vertical do quadro mira
 * esse mesmo eixo. Devolve null quando o raio fica a 0,5° ou menos abaixo do horizonte.
 */
private fun distancia(fracao: Float, alturaM: Float, pitchGraus: Float, vfovGraus: Float): Float? {
    // A fraction of 0.5 lies on the optical axis. Smaller fractions are above the axis and give a
    // negative angle. With a 60 degree field of view, a fraction of 0.35 gives −9 degrees.
    val anguloAbaixoDoEixo = (fracao - 0.5f) * vfovGraus
    val depressao = pitchGraus + anguloAbaixoDoEixo
    // The 0.5 degree margin avoids huge or infinite distances as the ray approaches the horizon.
    // For example, 20 degrees of tilt minus 9 gives 11 degrees, which passes.
    if (depressao <= 0.5f) return null
    // The ground distance is height divided by the tangent of the depression. At 1.4 m and 11
    // degrees, that is 1.4 / 0.194 ≈ 7.2 m.
    return (alturaM / tan(Math.toRadians(depressao.toDouble()))).toFloat()
}
