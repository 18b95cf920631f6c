package br.com.cyrivio.urbanvision

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.PixelFormat
import android.util.Log
import androidx.camera.core.ImageProxy
import br.com.cyrivio.diagnostico.PipelineStats
import dagger.hilt.android.qualifiers.ApplicationContext
import java.nio.FloatBuffer
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Detetor de buracos baseado num modelo **SSDLite + FPN + MobileNetV3**
 * exportado para ONNX (asset [ARQUIVO_MODELO]).
 *
 * - **Entrada**: `float32[1, 3, 512, 512]`, NCHW, RGB com normalização
 *   ImageNet (média `[0.485, 0.456, 0.406]` e desvio padrão
 *   `[0.229, 0.224, 0.225]` por canal, após converter o pixel para `[0,1]`).
 * - **Saídas**: logits (2 por âncora), deltas de caixa (4 por âncora) e
 *   âncoras `xyxy` (4 por âncora), reconhecidas pelo nome de cada saída.
 * - A sessão é carregada sob demanda e **sob `try`** — se o modelo não
 *   carregar, a classe fica inerte e [detectar] devolve lista vazia.
 *
 * ### Pontuação, decodificação e NMS
 *
 * - Softmax sobre os **2 logits por âncora** (`0 = fundo`, `1 = buraco`);
 *   a confiança é a probabilidade da classe buraco, filtrada por
 *   `confiança >= SCORE_MIN`.
 * - Decodificação com pesos `[10, 10, 5, 5]` aplicados a cada âncora `xyxy`:
 *   centro = `âncora_centro + (pred[0:2]/10) * âncora_wh`, tamanho =
 *   `exp(pred[2:4]/5) * âncora_wh`, convertido de volta para `xyxy`.
 * - **NMS** (IoU [NMS_IOU], até [MAX_DETECCOES] caixas).
 * - Cada deteção final vira um [RawDetection] de classe
 *   [UrbanCategory.BURACO].
 */
@Singleton
class OnnxPotholeModel @Inject constructor(
    @ApplicationContext private val contexto: Context,
) : DetectionModel {

    override val modelName: String = "buraco-ssdlite-fpn-mobilenetv3"
    override val modelVersion: String = "1.0"
    override val categorias: Set<UrbanCategory> = setOf(UrbanCategory.BURACO)

    /** Ambiente e sessão ONNX, criados em [garantirSessao]; `null` enquanto
     *  o modelo não tiver sido carregado. */
    private var ambiente: OrtEnvironment? = null
    private var sessao: OrtSession? = null

    /** Nome da entrada do grafo, lido da sessão ao carregar. */
    private var entradaNome: String = "imagem"

    /** Latência da última inferência ONNX concluída (ms), `0` antes de
     *  qualquer uma. */
    var ultimaLatenciaMs: Long = 0
        private set

    /** "Falhou alguma vez" — evita tentar recarregar a sessão a cada frame. */
    private var falhou: Boolean = false

    /** Verdadeiro se a sessão do modelo já foi carregada. */
    val disponivel: Boolean get() = sessao != null

    // ─── Buffers de entrada (alocados uma vez, reusados a cada frame) ────────

    /** Tensor float NCHW já normalizado, mesmo buffer a cada frame — o mesmo
     *  buffer que [bufferEntrada] embrulha. */
    private val entradaFloats = FloatArray(3 * ENTRADA * ENTRADA)
    private var bufferEntrada: FloatBuffer? = null

    /**
     * Âncoras **xyxy**, capturadas da primeira saída cujo nome as identifica
     * e então reutilizadas em toda inferência seguinte — não dependem do
     * conteúdo do frame.
     */
    private var ancoras: FloatArray? = null

    /**
     * Devolve a sessão, carregando-a na primeira chamada. Qualquer
     * `Throwable` ao carregar marca [falhou] e faz devolver `null` daí em
     * diante.
     */
    private fun garantirSessao(): OrtSession? {
        // Later calls reuse the loaded session without touching assets again.
        sessao?.let { return it }
        // A failed load is never retried for the life of this singleton, so a missing or broken
        // asset costs one attempt, not one per frame.
        if (falhou) return null
        return try {
            val bytes = contexto.assets.open(ARQUIVO_MODELO).use { ins -> ins.readBytes() }
            val env = OrtEnvironment.getEnvironment()
            val opcoes = OrtSession.SessionOptions().apply {
                // Limita o número de threads usadas pela inferência.
                setIntraOpNumThreads(2)
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            }
            val s = env.createSession(bytes, opcoes)
            // These fields are set only after createSession succeeds, so a throw leaves the
            // session null and the model unavailable.
            ambiente = env
            sessao = s
            entradaNome = s.inputNames.firstOrNull() ?: "imagem"
            // FloatBuffer.wrap shares the backing array, so what preencherEntrada writes into
            // entradaFloats is what the tensor reads, with no per-frame copy.
            bufferEntrada = FloatBuffer.wrap(entradaFloats)
            Log.i(TAG, "modelo carregado: entradas=${s.inputNames} saidas=${s.outputNames}")
            s
        } catch (t: Throwable) {
            Log.w(TAG, "modelo indisponivel (${t.javaClass.simpleName}: ${t.message})")
            falhou = true
            null
        }
    }

    override fun detectar(
        image: ImageProxy,
        tsFrame: Long,
        speedMs: Float,
    ): List<RawDetection> {
        val s = garantirSessao() ?: return emptyList()
        // The sampling reads R, G and B from byte offsets 0, 1 and 2 of a single interleaved
        // plane, so any other format is rejected rather than misread.
        if (image.format != PixelFormat.RGBA_8888 || image.planes.size != 1) return emptyList()
        val plano = image.planes.firstOrNull() ?: return emptyList()
        val w = image.width
        val h = image.height
        // Guards coerceIn(0, w - 1) and coerceIn(0, h - 1), which throw when the upper bound is
        // below zero.
        if (w <= 0 || h <= 0) return emptyList()
        // Maps any value into 0..359, e.g. -90 becomes 270; values that are not multiples of 90
        // fall through to the unrotated mapping.
        val rot = ((image.imageInfo.rotationDegrees % 360) + 360) % 360

        preencherEntrada(plano, w, h, rot)

        val buf = bufferEntrada ?: return emptyList()
        // createTensor reads from the buffer's position, so it must be reset to the start every
        // frame.
        buf.rewind()
        val t0 = System.nanoTime()
        val saidas: Triple<FloatArray, FloatArray, FloatArray>? = try {
            OnnxTensor.createTensor(
                ambiente, buf, longArrayOf(1L, 3L, ENTRADA.toLong(), ENTRADA.toLong()),
            ).use { tensor ->
                s.run(mapOf(entradaNome to tensor)).use { r ->
                    extrair(r)
                }
            }
        } catch (t: Throwable) {
            // O pipeline não deve derrubar o loop de vídeo por causa de um
            // quadro ruim; pula esse frame e continua.
            Log.w(TAG, "falha na inferencia: ${t.message}")
            // The latency and stats below are updated only for inferences that complete.
            return emptyList()
        }
        ultimaLatenciaMs = (System.nanoTime() - t0) / 1_000_000
        PipelineStats.latenciaModelo(ultimaLatenciaMs)

        // Null means one of the three outputs could not be identified; the frame yields nothing.
        val (logits, regressao, anc) = saidas ?: return emptyList()
        val candidatos = decodificar(logits, regressao, anc)
        PipelineStats.componentesEncontrados(candidatos.size)
        val mantidos = nms(candidatos)
        // Computed once per frame, so every detection from the same frame gets the same sharpness.
        val nitidez = estimarNitidez(plano, w, h)
        return mantidos.map { c ->
            RawDetection(
                UrbanCategory.BURACO,
                c.score,
                paraCena(c.x0, c.y0, c.x1, c.y1, rot),
                tsFrame,
                nitidez,
            )
        }
    }

    // ── Extração das 3 saídas (logits, pred_boxes, âncoras) ──────────────────

    /**
     * Mapeia as saídas do [OrtSession.Result] pelo nome: `logit`/`cls` para
     * os logits, `anc`/`anchor` para as âncoras e `reg`/`box` para os deltas.
     * Sem saída de âncoras, usa as já guardadas em [ancoras]. Devolve `null`
     * se faltar alguma das três.
     */
    private fun extrair(r: OrtSession.Result): Triple<FloatArray, FloatArray, FloatArray>? {
        var logits: FloatArray? = null
        var reg: FloatArray? = null
        // Starts from the cached anchors so a run whose outputs omit anchors can still decode.
        var anc: FloatArray? = ancoras
        for (entrada in r) {
            val nome = entrada.key.lowercase()
            val achatado = achatar(entrada.value.value) ?: continue
            // Branch order matters: a name with both "cls" and "box" counts as logits, and
            // "anchor_boxes" counts as anchors, not deltas.
            when {
                nome.contains("logit") || nome.contains("cls") -> logits = achatado
                nome.contains("anc") || nome.contains("anchor") -> anc = achatado
                nome.contains("reg") || nome.contains("box") -> reg = achatado
            }
        }
        // Âncoras não dependem do frame: guardadas na primeira vez e
        // reutilizadas nas inferências seguintes.
        if (anc != null && ancoras == null) ancoras = anc

        val l = logits ?: return null
        val g = reg ?: return null
        val a = anc ?: return null
        return Triple(l, g, a)
    }

    /**
     * Achata recursivamente o valor de uma saída (array multidimensional de
     * floats) num único `FloatArray`; `null` se não houver floats.
     */
    private fun achatar(v: Any?): FloatArray? = when (v) {
        is FloatArray -> v
        is Array<*> -> {
            val partes = v.mapNotNull { achatar(it) }
            if (partes.isEmpty()) null
            else {
                val total = partes.sumOf { it.size }
                val saida = FloatArray(total)
                var p = 0
                for (arr in partes) {
                    System.arraycopy(arr, 0, saida, p, arr.size); p += arr.size
                }
                saida
            }
        }
        else -> null
    }

    // ── Decodificação cx_cy_wh → xyxy + NMS ─────────────────────────────────

    private class Cand(val score: Float, val x0: Float, val y0: Float, val x1: Float, val y1: Float)

    /**
     * Transforma `logits`/`pred_boxes`/`ancoras` (todos planos concatenados
     * em N âncoras) numa lista de [Cand] em coordenadas da entrada
     * (`0..ENTRADA`), filtrada por [SCORE_MIN]:
     * `cx = ancora_cx + (pred_cx/10) * ancora_w`,
     * `cy = ancora_cy + (pred_cy/10) * ancora_h`, `w = ancora_w * exp(pred_w/5)`,
     * `h = ancora_h * exp(pred_h/5)`, e depois corners (`x0,y0,x1,y1`).
     * Softmax dos 2 logits dá a confiança da classe buraco (índice 1).
     */
    private fun decodificar(
        logits: FloatArray,
        reg: FloatArray,
        anc: FloatArray,
    ): MutableList<Cand> {
        /**
         * Uses the smallest anchor count any output supports, so mismatched sizes cannot index out
         * of bounds; e.g. 400 anchor floats, 200 logits and 400 deltas give n = 100.
         */
        val n = minOf(anc.size / 4, logits.size / 2, reg.size / 4)
        val saida = ArrayList<Cand>(32)
        for (i in 0 until n) {
            val lFundo = logits[i * 2]       // classe 0: fundo
            val lBuraco = logits[i * 2 + 1]  // classe 1: buraco
            // Subtracting the max keeps exp from overflowing on large logits without changing the
            // ratio. Logits 0 and 2 give eF = e^-2 ≈ 0.135, eB = 1, score ≈ 0.881.
            val m = maxOf(lFundo, lBuraco)
            val eF = kotlin.math.exp(lFundo - m)
            val eB = kotlin.math.exp(lBuraco - m)
            val score = eB / (eF + eB)
            if (score < SCORE_MIN) continue

            val ax0 = anc[i * 4]
            val ay0 = anc[i * 4 + 1]
            val ax1 = anc[i * 4 + 2]
            val ay1 = anc[i * 4 + 3]
            val aw = ax1 - ax0
            val ah = ay1 - ay0
            // Zero- or negative-size anchors would give degenerate boxes.
            if (aw <= 0f || ah <= 0f) continue

            val acx = ax0 + aw / 2f
            val acy = ay0 + ah / 2f
            val dx = reg[i * 4]
            val dy = reg[i * 4 + 1]
            val dw = reg[i * 4 + 2]
            val dh = reg[i * 4 + 3]

            // Anchor (100,100,200,200) has aw = 100 and acx = 150; dx = 1 gives cx = 160; dw = 0
            // keeps cw = 100, while dw = 5 gives 100·e ≈ 272.
            val cx = acx + (dx / PESO_CX) * aw
            val cy = acy + (dy / PESO_CY) * ah
            val cw = aw * kotlin.math.exp(dw / PESO_W)
            val ch = ah * kotlin.math.exp(dh / PESO_H)

            // Clamping to the input square can collapse a box lying entirely outside it to zero
            // width or height.
            val nx0 = (cx - cw / 2f).coerceIn(0f, ENTRADA.toFloat())
            val ny0 = (cy - ch / 2f).coerceIn(0f, ENTRADA.toFloat())
            val nx1 = (cx + cw / 2f).coerceIn(0f, ENTRADA.toFloat())
            val ny1 = (cy + ch / 2f).coerceIn(0f, ENTRADA.toFloat())
            saida.add(Cand(score, nx0, ny0, nx1, ny1))
        }
        return saida
    }

    /**
     * Non-Maximum Suppression standard sobre [Cand] (a IoU é invariante à
     * escala, basta estar tudo na mesma escala). Ordena por score
     * decrescente, mantém até [MAX_DETECCOES], descarta qualquer candidato
     * com [iou] > [NMS_IOU] em relação a um já mantido.
     */
    private fun nms(cands: MutableList<Cand>): List<Cand> {
        if (cands.isEmpty()) return emptyList()
        // Sorts the caller's list in place; higher scores must come first so each kept box
        // suppresses only weaker ones.
        cands.sortByDescending { it.score }
        val mantidos = ArrayList<Cand>(minOf(cands.size, MAX_DETECCOES))
        val morto = BooleanArray(cands.size)
        for (i in cands.indices) {
            if (morto[i]) continue
            val a = cands[i]
            mantidos.add(a)
            // Stopping right after adding caps the result at MAX_DETECCOES and skips the now
            // useless suppression pass.
            if (mantidos.size >= MAX_DETECCOES) break
            for (j in i + 1 until cands.size) {
                if (morto[j]) continue
                // Strictly greater: a pair at exactly NMS_IOU both survive.
                if (iou(a, cands[j]) > NMS_IOU) morto[j] = true
            }
        }
        return mantidos
    }

    private fun iou(a: Cand, b: Cand): Float {
        val ix0 = maxOf(a.x0, b.x0)
        val iy0 = maxOf(a.y0, b.y0)
        val ix1 = minOf(a.x1, b.x1)
        val iy1 = minOf(a.y1, b.y1)
        val iw = ix1 - ix0
        val ih = iy1 - iy0
        if (iw <= 0f || ih <= 0f) return 0f
        val inter = iw * ih
        // Two 10×10 boxes offset by 5 px horizontally: inter = 50, union = 150, IoU ≈ 0.333.
        val ua = (a.x1 - a.x0) * (a.y1 - a.y0) + (b.x1 - b.x0) * (b.y1 - b.y0) - inter
        // Union is zero only when both boxes are empty; this avoids 0/0.
        return if (ua <= 0f) 0f else inter / ua
    }

    // ── Preenchimento de entrada: amostragem → 512 + normalização ImageNet ──

    /**
     * Preenche [entradaFloats] (NCHW, 3 canais RGB) com o frame inteiro
     * redimensionado para [ENTRADA]×[ENTRADA] por amostragem do pixel mais
     * próximo, já normalizado por ImageNet. A rotação do frame é aplicada
     * no próprio mapeamento de coordenadas.
     */
    private fun preencherEntrada(plano: ImageProxy.PlaneProxy, w: Int, h: Int, rot: Int) {
        val buffer = plano.buffer
        val rowStride = plano.rowStride
        val pixelStride = plano.pixelStride

        val planoTam = ENTRADA * ENTRADA
        val escala = 1f / 255f

        for (dy in 0 until ENTRADA) {
            // Coordenada fonte (0..1) antes da rotação, em espaço de saída.
            val sy = ((dy + 0.5f) / ENTRADA)
            for (dx in 0 until ENTRADA) {
                val sx = ((dx + 0.5f) / ENTRADA)
                // The frame is turned clockwise by rot: at 90 the output row drives source x and
                // the column, mirrored, source y; 180 mirrors both axes; 270 is 90 the other way.
                val (fx, fy) = when (rot) {
                    90 -> sy to 1f - sx
                    180 -> 1f - sx to 1f - sy
                    270 -> 1f - sy to sx
                    else -> sx to sy
                }
                val bx = (w * fx).toInt().coerceIn(0, w - 1)
                val by = (h * fy).toInt().coerceIn(0, h - 1)
                // Absolute ByteBuffer.get leaves the buffer position untouched; bytes after the
                // third in each pixel are not read.
                val idx = by * rowStride + bx * pixelStride
                val r = (buffer.get(idx).toInt() and 0xFF)
                val g = (buffer.get(idx + 1).toInt() and 0xFF)
                val b = (buffer.get(idx + 2).toInt() and 0xFF)

                // Planar NCHW layout: R plane at offset 0, G at 262144 (512·512), B at 524288.
                val idx0 = dy * ENTRADA + dx
                // Red 255 becomes (1 - 0.485)/0.229 ≈ 2.249; red 0 becomes ≈ -2.118.
                entradaFloats[idx0] = (r * escala - MEDIA[0]) / DESVIO[0]
                entradaFloats[planoTam + idx0] = (g * escala - MEDIA[1]) / DESVIO[1]
                entradaFloats[2 * planoTam + idx0] = (b * escala - MEDIA[2]) / DESVIO[2]
            }
        }
    }

    /**
     * Converte uma caixa em coordenadas da entrada (`0..ENTRADA`) para
     * coordenadas normalizadas `[0,1]`. [rot] não é aplicado: a caixa fica
     * no referencial do frame já rotacionado usado na entrada.
     */
    private fun paraCena(x0: Float, y0: Float, x1: Float, y1: Float, rot: Int): BoundingBox {
        val e = ENTRADA.toFloat()
        val x0n = (x0 / e).coerceIn(0f, 1f)
        val y0n = (y0 / e).coerceIn(0f, 1f)
        val x1n = (x1 / e).coerceIn(0f, 1f)
        val y1n = (y1 / e).coerceIn(0f, 1f)
        return BoundingBox(x0n, y0n, x1n, y1n)
    }

    /**
     * Proxy de nitidez: raiz da diferença quadrática média entre amostras a
     * 8 px de distância (primeiro byte de cada pixel), numa grade de 16 px
     * sobre a metade central do frame, escalada por 40 e limitada a `[0,1]`.
     * `0.5` se não houver amostras.
     */
    private fun estimarNitidez(
        plano: ImageProxy.PlaneProxy,
        w: Int,
        h: Int,
    ): Float {
        val buffer = plano.buffer
        val rowStride = plano.rowStride
        val pixelStride = plano.pixelStride
        val x0 = w / 4
        val x1 = w * 3 / 4
        val y0 = h / 4
        val y1 = h * 3 / 4

        var soma = 0.0
        var n = 0
        var y = y0
        // Only horizontal differences are taken; this bound mirrors the horizontal one.
        while (y < y1 - 8) {
            val row = y * rowStride
            var x = x0
            // Keeps x + 8 inside the central band.
            while (x < x1 - 8) {
                // First byte of the pixel, which is red for RGBA.
                val a = buffer.get(row + x * pixelStride).toInt() and 0xFF
                val b = buffer.get(row + (x + 8) * pixelStride).toInt() and 0xFF
                val d = a - b
                soma += (d * d).toDouble(); n++
                x += 16
            }
            y += 16
        }
        // Happens when width or height is 17 px or less, e.g. w = 17 gives x0 = 4 and x1 - 8 = 4,
        // so the band is empty.
        if (n == 0) return 0.5f
        // An RMS difference of 20 gives 0.5; 40 or more saturates at 1.
        return (kotlin.math.sqrt(soma / n)).toFloat().let { (it / 40f).coerceIn(0f, 1f) }
    }

    companion object {
        private const val TAG = "OnnxPotholeModel"
        const val ARQUIVO_MODELO = "buraco.onnx"
        /** Resolução de entrada do grafo. */
        const val ENTRADA = 512
        /** Threshold mínimo de softmax na classe buraco. */
        const val SCORE_MIN = 0.30f
        /** IoU do NMS. */
        const val NMS_IOU = 0.45f
        /** Máximo de detecções retornadas. */
        const val MAX_DETECCOES = 20

        /** Normalização ImageNet (RGB). */
        private val MEDIA = floatArrayOf(0.485f, 0.456f, 0.406f)
        private val DESVIO = floatArrayOf(0.229f, 0.224f, 0.225f)

        /** Pesos da decodificação das caixas (`[10, 10, 5, 5]`). */
        private const val PESO_CX = 10f
        private const val PESO_CY = 10f
        private const val PESO_W = 5f
        private const val PESO_H = 5f
    }
}
