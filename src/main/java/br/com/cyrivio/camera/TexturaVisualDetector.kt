package br.com.cyrivio.camera

import android.graphics.PixelFormat
import androidx.camera.core.ImageProxy
import br.com.cyrivio.urbanvision.BoundingBox
import br.com.cyrivio.urbanvision.UrbanCategory
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Detector clássico de irregularidade (buraco) por **textura/gradiente** sobre o
 * quadro da câmera. Roda no celular, a custo baixo, sobre o plano RGBA do CameraX.
 *
 * A saída vem como [Deteccao], com a caixa já projetada na cena; no diagnóstico a
 * mancha aparece como [UrbanCategory.PAVIMENTO_RUIM].
 *
 * Critério (busca a ESTRADA, não linhas geométricas):
 *  - desvio de luma e gradiente médio na ROI precisam ser ALTOS (rugoso), e
 *  - fração de pixels "rugosos" (gradiente forte vs o vizinho) não pode ser
 *    baixa demais (sem mancha) NEM alta demais (textura espalhada por toda a área,
 *    não um buraco contido a um trecho).
 * Assim, faixas lisas ficam de fora, porque não têm rugosidade/manchas.
 */
@Singleton
class TexturaVisualDetector @Inject constructor(
    private val geometria: BuracoVisualDetector,
) {
    /**
     * Candidato de textura-superfície. [fracaoRugosa] (0..1) é a fração de amostras que
     * desviam do vizinho. [desvioLuma] é o desvio de luma da faixa, usado também no [score].
     */
    data class Deteccao(
        val score: Float,
        val fracaoRugosa: Float,
        val desvioLuma: Float,
        val caixa: BoundingBox,
        val faixa: Int,
    )

    fun analisar(image: ImageProxy): List<Deteccao> {
        /**
         * Only single-plane RGBA frames are read. A YUV frame gives an empty list, not an error.
         */
        if (image.format != PixelFormat.RGBA_8888 || image.planes.size != 1) return emptyList()
        val plano = image.planes.firstOrNull() ?: return emptyList()
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0) return emptyList()
        /**
         * This folds any rotation into 0..359, including negative ones. For example, -90 becomes
         * 270 before it is passed to the geometry helpers.
         */
        val rot = ((image.imageInfo.rotationDegrees % 360) + 360) % 360

        // Três faixas de solo com 0,2 da altura cada, a partir de 0,35.
        val altura = 0.2f
        val resultados = ArrayList<Deteccao>(BuracoVisualDetector.FAIXAS)
        for (i in 0 until BuracoVisualDetector.FAIXAS) {
            // The bands cover 0.35–0.55, 0.55–0.75 and 0.75–0.95 of the height, so the top 35% and
            // the bottom 5% are never sampled.
            val topo = i * altura + BuracoVisualDetector.ROI_TOPO
            val base = topo + altura
            analisarFaixa(plano, w, h, rot, topo, base, i)?.let { resultados.add(it) }
        }
        return resultados
    }

    private fun analisarFaixa(
        plano: ImageProxy.PlaneProxy,
        w: Int, h: Int, rot: Int,
        topo: Float, base: Float,
        faixa: Int,
    ): Deteccao? {
        val m = medir(plano, w, h, rot, topo, base) ?: return null

        // Pista homogênea (pouco desvio ou pouco gradiente): não há o que achar.
        if (m.desvio < DESVIO_MIN || m.gradienteMedio < GRADIENTE_MIN) return null

        // With no rugged sample, minX/maxX/minY/maxY still hold Int.MAX_VALUE/Int.MIN_VALUE, so
        // the box arithmetic below must not run.
        if (m.rugosos == 0) return null
        // n is at least 80 here, because medir returns null below that, so the division is safe.
        val fracao = m.rugosos.toFloat() / m.n
        if (fracao < FRACAO_MIN || fracao > FRACAO_MAX) return null          // sem mancha / textura sobre toda a área
        val roiW = (m.x1 - m.x0 + 1).toFloat()
        // The +4 adds one grid step, so a single rugged sample gives a 4x4 box. Example: minX=100,
        // maxX=140 gives caixaW=44.
        val caixaW = (m.maxX - m.minX + 4).toFloat()
        val caixaH = (m.maxY - m.minY + 4).toFloat()
        val largura = geometria.fracaoLarguraNaCena(caixaW, caixaH, roiW, (m.y1 - m.y0 + 1).toFloat(), rot)
        if (largura > LARGURA_MAX) return null                               // mancha que domina a largura da faixa
        // Compacidade: rugosos contra os pontos da grade (passo 4) dentro da caixa da mancha;
        // rejeita manchas espalhadas.
        val pontosNaCaixa = caixaW / 4f * (caixaH / 4f)
        // Example: a 44x24 box holds 11*6=66 grid points, and 30 rugged samples give 30/66≈0.45,
        // which passes PREENCHIMENTO_MIN=0.3.
        val preenchimento = if (pontosNaCaixa > 0f) m.rugosos / pontosNaCaixa else 0f
        if (preenchimento < PREENCHIMENTO_MIN) return null
        // Score: metade pelo desvio (saturado em DESVIO_SCORE_TETO), metade pela compacidade.
        val score = ((m.desvio / DESVIO_SCORE_TETO).coerceIn(0f, 1f) * 0.5f +
            preenchimento.coerceAtMost(1f) * 0.5f).coerceIn(0f, 1f)

        // Caixa = bounding da MANCHA na ROI, projetada na cena.
        val caixa = geometria.caixaNaCena(m.minX, m.minY, m.maxX, m.maxY, m.x0, m.y0, m.x1, m.y1, rot, topo, base)
        return Deteccao(score = score, fracaoRugosa = fracao, desvioLuma = m.desvio, caixa = caixa, faixa = faixa)
    }

    /**
     * Diagnóstico da MESMA triagem (telemetria para o laboratório): para cada
     * faixa de solo, a média de luma e cada critério de [analisarFaixa] com o valor
     * observado, avaliados mesmo quando outro critério já rejeitou a faixa.
     */
    fun diagnosticar(image: ImageProxy): List<DiagnosticoFaixa> {
        if (image.format != PixelFormat.RGBA_8888 || image.planes.size != 1) return emptyList()
        val plano = image.planes.firstOrNull() ?: return emptyList()
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0) return emptyList()
        val rot = ((image.imageInfo.rotationDegrees % 360) + 360) % 360

        val altura = 0.2f
        return (0 until BuracoVisualDetector.FAIXAS).map { i ->
            val topo = i * altura + BuracoVisualDetector.ROI_TOPO
            val base = topo + altura
            diagnosticarFaixa(plano, w, h, rot, topo, base, i)
        }
    }

    private fun diagnosticarFaixa(
        plano: ImageProxy.PlaneProxy, w: Int, h: Int, rot: Int,
        topo: Float, base: Float, faixa: Int,
    ): DiagnosticoFaixa {
        val m = medir(plano, w, h, rot, topo, base)
            ?: return DiagnosticoFaixa(faixa, false, "faixa fora do quadro ou poucas amostras")

        // Every criterion is computed even when an earlier one fails. temMancha keeps the sentinel
        // bounds out of the width and compactness math.
        val temMancha = m.rugosos > 0
        val fracao = if (m.n > 0) m.rugosos.toFloat() / m.n else 0f
        val roiW = (m.x1 - m.x0 + 1).toFloat()
        val caixaW = if (temMancha) (m.maxX - m.minX + 4).toFloat() else 0f
        val caixaH = if (temMancha) (m.maxY - m.minY + 4).toFloat() else 0f
        val larguraFracao = if (temMancha) geometria.fracaoLarguraNaCena(caixaW, caixaH, roiW, (m.y1 - m.y0 + 1).toFloat(), rot) else 0f
        // Compacidade contra a caixa da própria mancha (mesma medida de `analisarFaixa`).
        val pontosNaCaixa = if (temMancha) caixaW / 4f * (caixaH / 4f) else 0f
        val preenchimento = if (temMancha && pontosNaCaixa > 0f) m.rugosos / pontosNaCaixa else 0f

        // Limiares de [analisarFaixa] com o valor observado, para ver QUAL limiar matou cada mancha.
        val criterios = listOf(
            CriterioDiagnostico("desvio de luma (rugosidade)", m.desvio, DESVIO_MIN, passou = m.desvio >= DESVIO_MIN),
            CriterioDiagnostico("gradiente médio entre vizinhos", m.gradienteMedio, GRADIENTE_MIN, passou = m.gradienteMedio >= GRADIENTE_MIN),
            CriterioDiagnostico("fração rugosa", fracao, FRACAO_MIN, FRACAO_MAX, passou = fracao in FRACAO_MIN..FRACAO_MAX),
            CriterioDiagnostico("largura da mancha", larguraFracao, maximo = LARGURA_MAX, passou = temMancha && larguraFracao <= LARGURA_MAX),
            CriterioDiagnostico("compacidade", preenchimento, PREENCHIMENTO_MIN, passou = temMancha && preenchimento >= PREENCHIMENTO_MIN),
        )

        // Caixa da mancha projetada na cena, sempre que houver mancha.
        val caixa = if (temMancha) {
            geometria.caixaNaCena(m.minX, m.minY, m.maxX, m.maxY, m.x0, m.y0, m.x1, m.y1, rot, topo, base)
        } else null

        val componentes = if (caixa != null) {
            listOf(
                ComponenteDiagnostico(
                    id = 0,
                    categoria = UrbanCategory.PAVIMENTO_RUIM,
                    caixa = caixa,
                    criterios = criterios,
                    passou = criterios.all { it.passou },
                )
            )
        } else emptyList()

        return DiagnosticoFaixa(
            faixa = faixa,
            temDados = true,
            lumaMedia = m.media,
            componentes = componentes,
            passou = componentes.any { it.passou },
            caixa = caixa,
        )
    }

    /**
     * Duas passagens sobre a ROI da faixa (grade de passo 4): estatística global de luma
     * e, depois, as amostras rugosas com o bounding delas.
     */
    private fun medir(
        plano: ImageProxy.PlaneProxy, w: Int, h: Int, rot: Int,
        topo: Float, base: Float,
    ): Medidas? {
        val buffer = plano.buffer
        val rowStride = plano.rowStride
        val pixelStride = plano.pixelStride

        val (x0, y0, x1, y1) = geometria.retanguloNoBuffer(w, h, rot, topo, base) ?: return null

        var n = 0
        var somaLuma = 0L
        var somaLumaSq = 0L
        var somaGradiente = 0L
        var amostrasGradiente = 0
        // Passagem 1: média, desvio e gradiente médio entre vizinhos horizontais.
        for (y in y0..y1 step 4) {
            val linha = y * rowStride
            // The -1 sentinel is reset on each row, so a gradient never pairs the last sample of
            // one row with the first sample of the next. It works because luma is never negative.
            var lumaAnterior = -1
            for (x in x0..x1 step 4) {
                val i = linha + x * pixelStride
                // A sample whose three RGB bytes would pass the buffer limit is skipped. Since i
                // only grows along the row, every later sample on that row is skipped too.
                if (i + 2 >= buffer.limit()) continue
                val rr = buffer.get(i).toInt() and 0xFF
                val gg = buffer.get(i + 1).toInt() and 0xFF
                val bb = buffer.get(i + 2).toInt() and 0xFF
                // This is an integer luma approximation, (R+2G+B)/4, in the range 0..255. Example:
                // (100,200,60) gives 560>>2=140.
                val luma = (rr + gg + gg + bb) shr 2
                somaLuma += luma.toLong()
                // A Long is used because each sample adds up to 255²=65025.
                somaLumaSq += luma.toLong() * luma
                n++
                if (lumaAnterior >= 0) {
                    somaGradiente += abs(luma - lumaAnterior).toLong()
                    amostrasGradiente++
                }
                lumaAnterior = luma
            }
        }
        // Fewer than 80 grid samples returns null, and diagnosticarFaixa reports this as "poucas
        // amostras".
        if (n < BuracoVisualDetector.AMOSTRAS_MINIMAS) return null

        val media = somaLuma.toFloat() / n
        if (media < BuracoVisualDetector.LUMA_MINIMA || media > BuracoVisualDetector.LUMA_MAXIMA) return null // escuro ou claro demais para o solo

        // E[x²]−mean² in Float can go slightly below zero through rounding, so the value is
        // clamped before sqrt.
        val variancia = (somaLumaSq.toFloat() / n) - (media * media)
        val desvio = sqrt(variancia.coerceAtLeast(0f))
        val gradienteMedio = if (amostrasGradiente > 0) somaGradiente.toFloat() / amostrasGradiente else 0f

        // Passagem 2: amostras rugosas (salto de luma para o vizinho horizontal acima do
        // limiar) e o bounding delas.
        var rugosos = 0
        var minX = Int.MAX_VALUE; var maxX = Int.MIN_VALUE
        var minY = Int.MAX_VALUE; var maxY = Int.MIN_VALUE
        for (y in y0..y1 step 4) {
            val linha = y * rowStride
            var lumaAnterior = -1
            for (x in x0..x1 step 4) {
                val i = linha + x * pixelStride
                if (i + 2 >= buffer.limit()) continue
                val rr = buffer.get(i).toInt() and 0xFF
                val gg = buffer.get(i + 1).toInt() and 0xFF
                val bb = buffer.get(i + 2).toInt() and 0xFF
                val luma = (rr + gg + gg + bb) shr 2
                // The first sample of each row never counts as rugged, so the rugged fraction can
                // never reach 1.
                if (lumaAnterior >= 0 && abs(luma - lumaAnterior) >= GRADIENTE_PONTO) {
                    rugosos++
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
                lumaAnterior = luma
            }
        }
        return Medidas(n, media, desvio, gradienteMedio, rugosos, minX, minY, maxX, maxY, x0, y0, x1, y1)
    }

    private class Medidas(
        val n: Int, val media: Float, val desvio: Float, val gradienteMedio: Float,
        val rugosos: Int, val minX: Int, val minY: Int, val maxX: Int, val maxY: Int,
        val x0: Int, val y0: Int, val x1: Int, val y1: Int,
    )

    companion object {
        const val DESVIO_MIN = 10f         // abaixo: pavimento liso — sem textura pra achar
        const val GRADIENTE_MIN = 6f       // gradiente médio mínimo da faixa
        const val GRADIENTE_PONTO = 6f     // salto de luma que marca uma amostra como rugosa
        const val FRACAO_MIN = 0.05f       // abaixo: sem mancha rugosa
        const val FRACAO_MAX = 0.55f       // textura uniforme espalhada = não é um buraco contido
        const val PREENCHIMENTO_MIN = 0.3f // compacidade mínima da mancha
        const val LARGURA_MAX = 0.85f      // mancha que domina a largura da faixa
        const val DESVIO_SCORE_TETO = 40f  // desvio em que a parcela do score satura
    }
}
