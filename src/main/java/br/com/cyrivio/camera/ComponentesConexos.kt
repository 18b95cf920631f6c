package br.com.cyrivio.camera

import kotlin.collections.ArrayDeque

/**
 * Segmentação por componentes conexos: agrupa os pixels escuros que se tocam (8-vizinhança) em
 * componentes, calculando por componente área, bounding box e soma de luma.
 * Puro e sem Android.
 */
object ComponentesConexos {

    /** Um componente conexo de pixels escuros contíguos. */
    data class Componente(
        val pontos: Int,
        val minLinha: Int, val maxLinha: Int,
        val minColuna: Int, val maxColuna: Int,
        val somaLuma: Long,
    ) {
        val lumaMedio: Float get() = if (pontos > 0) somaLuma.toFloat() / pontos else 0f
    }

    /** Segmenta os pixels escuros por componentes conexos (8-vizinhança). [escuro] é [linhas*colunas]. */
    fun segmentar(escuro: BooleanArray, luma: IntArray, linhas: Int, colunas: Int): List<Componente> {
        val visitado = BooleanArray(linhas * colunas)
        val resultado = ArrayList<Componente>()
        val pilha = ArrayDeque<Int>()
        for (inicio in 0 until linhas * colunas) {
            if (!escuro[inicio] || visitado[inicio]) continue
            // Marking on push, not pop, keeps a pixel from entering the stack twice, so each is
            // counted once.
            pilha.addLast(inicio); visitado[inicio] = true
            // Bounds start out of range so the first pixel overwrites them; every component has at
            // least one pixel.
            var pontos = 0; var minL = linhas; var maxL = -1; var minC = colunas; var maxC = -1; var soma = 0L
            while (pilha.isNotEmpty()) {
                val idx = pilha.removeLast()
                // Row-major index: with colunas = 10, idx 23 is row 2, column 3.
                val l = idx / colunas; val c = idx % colunas
                pontos++; soma += luma[idx]
                if (l < minL) minL = l; if (l > maxL) maxL = l
                if (c < minC) minC = c; if (c > maxC) maxC = c
                for (dl in -1..1) {
                    for (dc in -1..1) {
                        if (dl == 0 && dc == 0) continue
                        val nl = l + dl; val nc = c + dc
                        // Neighbours past an edge are skipped so the index never wraps into the
                        // adjacent row.
                        if (nl < 0 || nl >= linhas || nc < 0 || nc >= colunas) continue
                        val ni = nl * colunas + nc
                        if (escuro[ni] && !visitado[ni]) { visitado[ni] = true; pilha.addLast(ni) }
                    }
                }
            }
            resultado.add(Componente(pontos, minL, maxL, minC, maxC, soma))
        }
        return resultado
    }
}
