package br.com.cyrivio.camera

import android.graphics.PixelFormat
import androidx.camera.core.ImageProxy
import br.com.cyrivio.urbanvision.BoundingBox
import br.com.cyrivio.urbanvision.UrbanCategory
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Detecção VISUAL de buraco por análise de pixels, sem modelo.
 *
 * A região analisada vai de [ROI_TOPO] a [ROI_BASE] da altura da cena, centralizada
 * e com largura [ROI_LARGURA], dividida em [FAIXAS] faixas horizontais (índice 0 =
 * a mais alta da cena). Em cada faixa a luma é amostrada a cada [PASSO] px, os blocos
 * bem mais escuros que a média viram componentes conexos, e cada componente é avaliado
 * contra os perfis de [PERFIS] aplicáveis àquela faixa.
 */
@Singleton
class BuracoVisualDetector @Inject constructor() {

    /** Resultado de uma mancha candidata, já localizada na cena. */
    data class Deteccao(
        val categoria: UrbanCategory,
        val score: Float,
        val fracaoEscura: Float,
        val contraste: Float,
        val caixa: BoundingBox,
        /** Índice da faixa em que esta mancha foi detectada (0 = a mais alta da cena). */
        val faixa: Int,
    )

    /** Limiares de um tipo de mancha escura. */
    data class PerfilDeteccao(
        val categoria: UrbanCategory,
        val fracaoMin: Float,
        val fracaoMax: Float,
        /** Maior bbox permitida como FRAÇÃO da região analisada. */
        val caixaMax: Float,
        /** Maior LARGURA permitida como fração da região. */
        val larguraMax: Float,
        /** Preenchimento (compacidade) MÍNIMO e MÁXIMO dentro da bbox. */
        val preenchimentoMin: Float,
        val preenchimentoMax: Float,
        val contrasteMin: Float,
        /** Faixas em que este perfil pode disparar. */
        val faixas: IntRange = 0 until BuracoVisualDetector.FAIXAS,
    )

    /** Grade de luminância amostrada a cada [PASSO] px sobre um retângulo do buffer
     * bruto, com a soma e a quantidade das amostras válidas. */
    private class Grade(
        val linhas: Int,
        val colunas: Int,
        val luma: IntArray,
        val valido: BooleanArray,
        val n: Int,
        val somaValida: Long,
    )

    /** Amostra a luma aproximada (r+g+g+b)>>2 sobre \[x0..x1\]x\[y0..y1\] do buffer bruto;
     * pontos além do fim do buffer ficam inválidos. */
    private fun amostrarGrade(
        plano: ImageProxy.PlaneProxy,
        x0: Int, y0: Int, x1: Int, y1: Int,
    ): Grade {
        val buffer = plano.buffer
        val rowStride = plano.rowStride
        val pixelStride = plano.pixelStride

        /**
         * Samples start at x0 and step by PASSO. With x0=0 and x1=10 there are 3 columns, at 0, 4
         * and 8, so the last sample can fall short of x1.
         */
        val colunas = (x1 - x0) / PASSO + 1
        val linhas = (y1 - y0) / PASSO + 1
        val luma = IntArray(linhas * colunas)
        val valido = BooleanArray(linhas * colunas)

        var soma = 0L
        var n = 0
        var y = y0
        var li = 0
        while (y <= y1) {
            val base = y * rowStride
            var x = x0
            var ci = 0
            while (x <= x1) {
                val p = base + x * pixelStride
                // A sample needs three bytes, p to p+2, inside the buffer. Points that fail this
                // stay invalid with luma 0, and they are kept out of the sum, out of n and out of
                // the dark mask.
                if (p + 2 < buffer.limit()) {
                    val r = buffer.get(p).toInt() and 0xFF
                    val g = buffer.get(p + 1).toInt() and 0xFF
                    val b = buffer.get(p + 2).toInt() and 0xFF
                    // Green counts twice. For example, r=100, g=200, b=40 gives (100+400+40)>>2 =
                    // 135.
                    val l = (r + g + g + b) shr 2
                    luma[li * colunas + ci] = l
                    valido[li * colunas + ci] = true
                    soma += l
                    n++
                }
                x += PASSO
                ci++
            }
            y += PASSO
            li++
        }
        return Grade(linhas, colunas, luma, valido, n, soma)
    }

    /**
     * Analisa as [FAIXAS] faixas de um frame RGBA de plano único. Cada componente escuro
     * gera no máximo uma [Deteccao], do primeiro perfil de [PERFIS] aplicável à faixa
     * que ele passa.
     */
    fun analisar(image: ImageProxy): List<Deteccao> {
        // Sampling reads three consecutive bytes as R, G and B, so only single-plane RGBA is
        // accepted.
        if (image.format != PixelFormat.RGBA_8888 || image.planes.size != 1) return emptyList()
        val plano = image.planes.firstOrNull() ?: return emptyList()
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0) return emptyList()
        // Rotação normalizada para 0..359.
        val rotacao = ((image.imageInfo.rotationDegrees % 360) + 360) % 360
        // Altura de cada faixa como fração da cena.
        val altura = 0.2f

        // Counts components across all bands of this call. The public total is set only after the
        // loop, so readers never see a partial count.
        contadorComponentes = 0
        val resultado = mutableListOf<Deteccao>()
        for (faixa in 0 until FAIXAS) {
            // Three bands of 0.2 cover ROI_TOPO..ROI_BASE: 0.35–0.55, 0.55–0.75 and 0.75–0.95.
            val topo = ROI_TOPO + faixa * altura
            val base = topo + altura
            resultado.addAll(analisarFaixa(plano, w, h, rotacao, topo, base, faixa))
        }
        ultimoTotalComponentes = contadorComponentes
        return resultado
    }

    private fun analisarFaixa(
        plano: ImageProxy.PlaneProxy,
        w: Int, h: Int, rotacao: Int,
        topo: Float, base: Float,
        faixa: Int,
    ): List<Deteccao> {
        // When the rectangle collapses (null), the band yields nothing.
        val (x0, y0, x1, y1) = retanguloNoBuffer(w, h, rotacao, topo, base) ?: return emptyList()

        val grade = amostrarGrade(plano, x0, y0, x1, y1)
        // Too few valid samples would make the fractions unreliable, so the band is skipped.
        if (grade.n < AMOSTRAS_MINIMAS) return emptyList()

        val lumaMedio = grade.somaValida.toFloat() / grade.n
        // Bands that are too dark or washed out are skipped.
        if (lumaMedio < LUMA_MINIMA || lumaMedio > LUMA_MAXIMA) return emptyList()

        // With a band mean of 120 the threshold is 69.6, so a block with luma 69 counts as dark.
        val limiar = lumaMedio * FATOR_ESCURO
        // Invalid samples are never dark, so a short buffer cannot create dark blocks.
        val escuro = BooleanArray(grade.luma.size) { k -> grade.valido[k] && grade.luma[k] < limiar }
        val comps = ComponentesConexos.segmentar(escuro, grade.luma, grade.linhas, grade.colunas)
        // Counts every component, including those that pass no profile.
        contadorComponentes += comps.size
        // Scales the fraction limits per band. For BURACO, band 0 gets 0.0024–0.042 and band 2
        // gets 0.017–0.298. Bands beyond the array use 1.
        val escala = ESCALA_FRACAO.getOrElse(faixa) { 1f }
        val roiW = (x1 - x0 + 1).toFloat()
        val roiH = (y1 - y0 + 1).toFloat()

        val achados = ArrayList<Deteccao>()
        for (comp in comps) {
            // PERFIS order decides the category. BURACO is tried first, and the break keeps each
            // component to at most one Deteccao.
            for (perfil in PERFIS) {
                if (faixa in perfil.faixas) {
                    val a = avaliarComponente(comp, perfil, grade.n, lumaMedio, escala, roiW, roiH, rotacao)
                    if (a.passou) {
                        // Grid indices go back to buffer pixels as x0 + coluna*PASSO.
                        val caixa = caixaNaCena(
                            x0 + comp.minColuna * PASSO, y0 + comp.minLinha * PASSO,
                            x0 + comp.maxColuna * PASSO, y0 + comp.maxLinha * PASSO,
                            x0, y0, x1, y1, rotacao, topo, base,
                        )
                        achados.add(Deteccao(perfil.categoria, a.score, a.fracao, a.contraste, caixa, faixa))
                        break
                    }
                }
            }
        }
        return achados
    }

    /**
     * Mesma análise por faixa, mas devolvendo os números crus por componente, perfil e
     * critério (ver [DiagnosticoFaixa]). Ao contrário de [analisar], avalia todos os
     * perfis aplicáveis de cada componente.
     */
    fun diagnosticar(image: ImageProxy): List<DiagnosticoFaixa> {
        if (image.format != PixelFormat.RGBA_8888 || image.planes.size != 1) return emptyList()
        val plano = image.planes.firstOrNull() ?: return emptyList()
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0) return emptyList()
        val rotacao = ((image.imageInfo.rotationDegrees % 360) + 360) % 360
        val altura = 0.2f

        return (0 until FAIXAS).map { faixa ->
            val topo = ROI_TOPO + faixa * altura
            val base = topo + altura
            diagnosticarFaixa(plano, w, h, rotacao, topo, base, faixa)
        }
    }

    private fun diagnosticarFaixa(
        plano: ImageProxy.PlaneProxy,
        w: Int, h: Int, rotacao: Int,
        topo: Float, base: Float,
        faixa: Int,
    ): DiagnosticoFaixa {
        val (x0, y0, x1, y1) = retanguloNoBuffer(w, h, rotacao, topo, base)
            ?: return DiagnosticoFaixa(faixa, false, "faixa fora do quadro")

        val grade = amostrarGrade(plano, x0, y0, x1, y1)
        if (grade.n < AMOSTRAS_MINIMAS)
            return DiagnosticoFaixa(faixa, false, "poucas amostras (${grade.n} de $AMOSTRAS_MINIMAS)")

        val lumaMedio = grade.somaValida.toFloat() / grade.n
        if (lumaMedio < LUMA_MINIMA || lumaMedio > LUMA_MAXIMA) {
            return DiagnosticoFaixa(
                faixa, false,
                "luma média ${"%.0f".format(lumaMedio)} fora de ${"%.0f".format(LUMA_MINIMA)}–${"%.0f".format(LUMA_MAXIMA)}",
                lumaMedio,
            )
        }

        val limiar = lumaMedio * FATOR_ESCURO
        val escuro = BooleanArray(grade.luma.size) { k -> grade.valido[k] && grade.luma[k] < limiar }
        val comps = ComponentesConexos.segmentar(escuro, grade.luma, grade.linhas, grade.colunas)
        val escala = ESCALA_FRACAO.getOrElse(faixa) { 1f }
        val roiW = (x1 - x0 + 1).toFloat()
        val roiH = (y1 - y0 + 1).toFloat()

        val diagnosticos = comps.flatMapIndexed { idComp, comp ->
            val caixa = caixaNaCena(
                x0 + comp.minColuna * PASSO, y0 + comp.minLinha * PASSO,
                x0 + comp.maxColuna * PASSO, y0 + comp.maxLinha * PASSO,
                x0, y0, x1, y1, rotacao, topo, base,
            )
            // Every applicable profile is evaluated, so in band 0 one component yields two
            // entries.
            PERFIS.filter { faixa in it.faixas }.map { perfil ->
                val a = avaliarComponente(comp, perfil, grade.n, lumaMedio, escala, roiW, roiH, rotacao)
                ComponenteDiagnostico(idComp, perfil.categoria, caixa, a.criterios, a.passou)
            }
        }

        // passou is true if any component/profile pair passed. caixa is the first pass in
        // component order, then profile order, not the highest score.
        val aprovado = diagnosticos.firstOrNull { it.passou }
        return DiagnosticoFaixa(
            faixa = faixa,
            temDados = true,
            lumaMedia = lumaMedio,
            componentes = diagnosticos,
            passou = aprovado != null,
            caixa = aprovado?.caixa,
        )
    }

    /** Avaliação de um componente contra um perfil — compartilhada entre
     * [analisarFaixa] e [diagnosticarFaixa]. */
    private class Avaliacao(
        val criterios: List<CriterioDiagnostico>,
        val passou: Boolean,
        val contraste: Float,
        val fracao: Float,
        val score: Float,
    )

    private fun avaliarComponente(
        comp: ComponentesConexos.Componente,
        perfil: PerfilDeteccao,
        n: Int,
        lumaMedio: Float,
        escala: Float,
        roiW: Float, roiH: Float,
        rot: Int,
    ): Avaliacao {
        /**
         * The fraction is relative to the valid samples n, not to the grid size.
         */
        val fracao = comp.pontos.toFloat() / n
        val fracaoMin = perfil.fracaoMin * escala
        val fracaoMax = perfil.fracaoMax * escala
        /**
         * The box covers the last sample's PASSO cell, so a single-sample component is 4x4 px.
         */
        val caixaW = ((comp.maxColuna - comp.minColuna) * PASSO + PASSO).toFloat()
        val caixaH = ((comp.maxLinha - comp.minLinha) * PASSO + PASSO).toFloat()
        val fracaoBoundingBox = (caixaW * caixaH) / (roiW * roiH)
        val fracaoLargura = fracaoLarguraNaCena(caixaW, caixaH, roiW, roiH, rot)
        /**
         * The area is counted in sample cells. A component spanning 3x2 samples with 4 points has
         * a fill of 4/6 ≈ 0.67.
         */
        val areaBoundingBox = (caixaW / PASSO) * (caixaH / PASSO)
        val preenchimento = if (areaBoundingBox > 0f) comp.pontos / areaBoundingBox else 0f
        /**
         * This is the relative darkening against the band mean, clamped to 0..1. The luma check
         * already kept lumaMedio at 55 or more, so the division is never by zero.
         */
        val contraste = ((lumaMedio - comp.lumaMedio) / lumaMedio).coerceIn(0f, 1f)

        val criterios = listOf(
            CriterioDiagnostico("fração escura", fracao, fracaoMin, fracaoMax, fracao in fracaoMin..fracaoMax),
            CriterioDiagnostico("tamanho da mancha", fracaoBoundingBox, null, perfil.caixaMax, fracaoBoundingBox <= perfil.caixaMax),
            CriterioDiagnostico("largura da mancha", fracaoLargura, null, perfil.larguraMax, fracaoLargura <= perfil.larguraMax),
            CriterioDiagnostico("compacidade", preenchimento, perfil.preenchimentoMin, perfil.preenchimentoMax, preenchimento in perfil.preenchimentoMin..perfil.preenchimentoMax),
            CriterioDiagnostico("contraste", contraste, perfil.contrasteMin, null, contraste >= perfil.contrasteMin),
        )
        /**
         * The score is computed even when a criterion fails. With contrast 0.5 and fill 0.8 it is
         * 0.3 + 0.32 = 0.62.
         */
        val score = (0.6f * contraste + 0.4f * preenchimento.coerceAtMost(1f)).coerceIn(0f, 1f)
        /**
         * Passing requires all five criteria.
         */
        return Avaliacao(criterios, criterios.all { it.passou }, contraste, fracao, score)
    }

    data class Ret(val x0: Int, val y0: Int, val x1: Int, val y1: Int)

    /** Retângulo da faixa [topo, base] (frações da altura da cena) no buffer bruto,
     * levando em conta a rotação; no outro eixo fica centralizado com largura
     * [ROI_LARGURA]. Nulo quando o retângulo fica vazio. */
    internal fun retanguloNoBuffer(
        w: Int, h: Int, rot: Int,
        topo: Float, base: Float,
    ): Ret? = when (rot) {
        // A altura da cena corre ao longo do eixo X do buffer.
        90 -> {
            val x0 = (w * topo).toInt()
            val x1 = (w * base).toInt().coerceAtMost(w - 1)
            // This is half of the central width. With h=480, meioY=120 and the rows run from 120
            // to 360.
            val meioY = (h * ROI_LARGURA / 2f).toInt()
            val yMeio = h / 2
            val y0 = (yMeio - meioY).coerceAtLeast(0)
            val y1 = (yMeio + meioY).coerceAtMost(h - 1)
            Ret(x0, y0, x1, y1)
        }
        // Cena de cabeça para baixo: a faixa é medida a partir do fim do eixo Y.
        180 -> {
            // The band is mirrored from the bottom. With h=480, band 0.35–0.55 maps to y 216..312.
            val y0 = (h * (1f - base)).toInt().coerceAtLeast(0)
            val y1 = (h * (1f - topo)).toInt().coerceAtMost(h - 1)
            val meioX = (w * ROI_LARGURA / 2f).toInt()
            val xCentro = w / 2
            val x0 = (xCentro - meioX).coerceAtLeast(0)
            val x1 = (xCentro + meioX).coerceAtMost(w - 1)
            Ret(x0, y0, x1, y1)
        }
        // A altura da cena corre ao longo do eixo X do buffer, a partir do fim.
        270 -> {
            // The band is mirrored from the right edge of the buffer.
            val x0 = (w * (1f - base)).toInt().coerceAtLeast(0)
            val x1 = (w * (1f - topo)).toInt().coerceAtMost(w - 1)
            val meioY = (h * ROI_LARGURA / 2f).toInt()
            val yMeio = h / 2
            val y0 = (yMeio - meioY).coerceAtLeast(0)
            val y1 = (yMeio + meioY).coerceAtMost(h - 1)
            Ret(x0, y0, x1, y1)
        }
        else -> {
            val y0 = (h * topo).toInt()
            val y1 = (h * base).toInt().coerceAtMost(h - 1)
            val meioX = (w * ROI_LARGURA / 2f).toInt()
            val xCentro = w / 2
            val x0 = (xCentro - meioX).coerceAtLeast(0)
            val x1 = (xCentro + meioX).coerceAtMost(w - 1)
            Ret(x0, y0, x1, y1)
        }
    }.takeIf { it.y1 > it.y0 && it.x1 > it.x0 }

    /** Largura de uma caixa do buffer como fração da região, medida através da cena: num
     * quadro girado 90° ou 270° ela corre ao longo do eixo Y do buffer. */
    internal fun fracaoLarguraNaCena(caixaW: Float, caixaH: Float, roiW: Float, roiH: Float, rot: Int): Float =
        if (rot % 180 != 0) caixaH / roiH else caixaW / roiW

    /** Converte a caixa de um componente (coordenadas do buffer) para a cena: a posição
     * lateral fica dentro da região central de largura [ROI_LARGURA] e a profundidade
     * dentro de [faixaTopo, faixaBase]. */
    internal fun caixaNaCena(
        minX: Int, minY: Int, maxX: Int, maxY: Int,
        x0: Int, y0: Int, x1: Int, y1: Int,
        rot: Int,
        faixaTopo: Float = ROI_TOPO, faixaBase: Float = ROI_BASE,
    ): BoundingBox {
        // The floor of 1 keeps fx/fy from dividing by zero.
        val larguraRoi = (x1 - x0).toFloat().coerceAtLeast(1f)
        val alturaRoi = (y1 - y0).toFloat().coerceAtLeast(1f)
        fun fx(v: Int): Float = ((v - x0) / larguraRoi).coerceIn(0f, 1f)
        fun fy(v: Int): Float = ((v - y0) / alturaRoi).coerceIn(0f, 1f)

        // (lateral, profundidade) dos dois cantos, já na orientação da cena.
        val (lat0, prof0) = when (rot) {
            // With 90° (turned clockwise) the buffer's Y, flipped, is lateral and X is depth.
            90 -> (1f - fy(maxY)) to fx(minX)
            // With 180° both axes flip, so maxX gives the smaller lateral value and the corners
            // swap.
            180 -> (1f - fx(maxX)) to (1f - fy(maxY))
            270 -> fy(minY) to (1f - fx(maxX))
            else -> fx(minX) to fy(minY)
        }
        val (lat1, prof1) = when (rot) {
            90 -> (1f - fy(minY)) to fx(maxX)
            180 -> (1f - fx(minX)) to (1f - fy(minY))
            270 -> fy(maxY) to (1f - fx(minX))
            else -> fx(maxX) to fy(maxY)
        }

        // Lateral 0..1 maps into the central strip. With ROI_LARGURA 0.5, esqRoi is 0.25 and the
        // range is 0.25..0.75.
        val esqRoi = (1f - ROI_LARGURA) / 2f
        val left = minOf(lat0, lat1) * ROI_LARGURA + esqRoi
        val right = maxOf(lat0, lat1) * ROI_LARGURA + esqRoi
        val fundo = faixaBase - faixaTopo
        // Depth maps into the band. In band 0.35–0.55, a depth of 0.5 gives 0.45.
        val top = faixaTopo + minOf(prof0, prof1) * fundo
        val bottom = faixaTopo + maxOf(prof0, prof1) * fundo
        return BoundingBox(left, top, right, bottom)
    }

    companion object {
        const val AMOSTRAS_MINIMAS = 80
        const val CAIXA_MAX = 0.4f
        const val CONTRASTE_MIN = 0.45f
        const val FAIXAS = 3
        // Um bloco é escuro quando sua luma fica abaixo desta fração da média da faixa.
        const val FATOR_ESCURO = 0.58f
        const val FRACAO_MAX = 0.14f
        const val FRACAO_MIN = 0.008f
        const val LARGURA_MAX = 0.7f
        // Faixas com luma média fora deste intervalo não são analisadas.
        const val LUMA_MAXIMA = 235f
        const val LUMA_MINIMA = 55f
        // Espaçamento, em px do buffer, entre as amostras da grade.
        const val PASSO = 4
        const val PREENCHIMENTO_MIN = 0.32f
        // Limites verticais (fração da cena) e largura central da região analisada.
        const val ROI_BASE = 0.95f
        const val ROI_LARGURA = 0.5f
        const val ROI_TOPO = 0.35f

        // Multiplicador, por faixa, dos limites de fração escura dos perfis.
        val ESCALA_FRACAO = floatArrayOf(0.3f, 0.94f, 2.13f)

        val PERFIL_BURACO = PerfilDeteccao(
            UrbanCategory.BURACO,
            FRACAO_MIN, FRACAO_MAX, CAIXA_MAX, LARGURA_MAX,
            PREENCHIMENTO_MIN, 1f, CONTRASTE_MIN,
        )

        /**
         * Only band 0, with fill capped at 0.7, so it catches sparse dark patches rather than
         * compact ones.
         */
        val PERFIL_PAVIMENTO_RUIM = PerfilDeteccao(
            UrbanCategory.PAVIMENTO_RUIM,
            0.05f, 0.6f, 0.9f, 1.01f,
            0.2f, 0.7f, 0.4f,
            0..0,
        )

        /**
         * The order matters: analisarFaixa keeps the first profile that passes.
         */
        val PERFIS = listOf(PERFIL_BURACO, PERFIL_PAVIMENTO_RUIM)
    }

    /** Componentes encontrados na análise em curso. */
    private var contadorComponentes = 0

    /** Total de componentes escuros encontrados na última chamada de [analisar]. */
    @Volatile
    var ultimoTotalComponentes: Int = 0
        /**
         * Written once per analisar call, after all bands are done.
         */
        private set
}
