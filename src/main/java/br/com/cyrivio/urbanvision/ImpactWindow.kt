package br.com.cyrivio.urbanvision

import kotlin.collections.ArrayDeque

/**
 * Janela temporal de impacto/trancos com memória limitada.
 *
 * Mantém os picos de aceleração registrados nos últimos [memoriaMs]
 * milissegundos (default 4s). Mais do que [capacidade] trancos são
 * descartados (a memória cresce sob controle).
 */
class ImpactWindow(
    private val memoriaMs: Long = 4_000L,
    private val capacidade: Int = 32,
) {

    private data class Tranco(val ts: Long, val pico: Float)

    private val trancos = ArrayDeque<Tranco>()
    private val lock = Any()

    /** Quantidade mantida. */
    val tamanho: Int get() = synchronized(lock) { trancos.size }

    /**
     * Registra um tranco com seu timestamp e o pico observado.
     * Descarta os mais antigos que [memoriaMs] e mantém no máximo
     * [capacidade] amostras.
     */
    fun registrar(ts: Long, pico: Float) = synchronized(lock) {
        trancos.addLast(Tranco(ts, pico))
        // The capacity trim runs before expiry. Either loop may remove the oldest entries.
        while (trancos.size > capacidade) trancos.removeFirst()
        // Expira mais-antigos fora da janela
        while (trancos.isNotEmpty() && ts - trancos.first().ts > memoriaMs) {
            trancos.removeFirst()
        }
    }

    /**
     * Devolve o maior pico de aceleração nos trancos com ts na faixa
     * `[inicio, fim]`. Retorna 0 (sem impacto) se nenhum tranco na janela.
     */
    fun picoEntre(inicio: Long, fim: Long): Float = synchronized(lock) {
        // Both ends of the range are inclusive. If inicio > fim or no entry falls inside, the
        // result is 0f.
        trancos.filter { it.ts in inicio..fim }.maxOfOrNull { it.pico } ?: 0f
    }

    /** Limpa todos os trancos. */
    fun limpar() = synchronized(lock) { trancos.clear() }
}
