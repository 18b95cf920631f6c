package br.com.cyrivio.urbanvision

import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicLong

/**
 * EventTracker — agrupa detecções e confirma eventos com IoU,
 * evitando contagem duplicada e alertas espúrios.
 *
 * Como funciona (IoU simples, sem dependência externa):
 *  - Mantém "tracks" ativos por categoria; tracks sem atualização há mais de
 *    maxGapMs são descartados.
 *  - Detecções com confiança abaixo de minConfianca são ignoradas.
 *  - Para cada detecção restante, tenta associá-la ao track com maior IoU
 *    (>= minIou) da mesma categoria.
 *    - Casou  -> atualiza o track (caixa, melhor evidência, hits++).
 *    - Não casou -> cria track novo (até maxTracks).
 *  - Um track vira "confirmado" quando atinge hits >= minHits. Nesse momento
 *    gera UM ConfirmedEvent.
 *  - Cooldown: após confirmar, outra confirmação da mesma categoria com IoU
 *    >= minIou dentro de cooldownMs não gera novo evento.
 *
 * Thread-safe via sincronização simples. Modelo de dados em memória (sem
 * persistência).
 */
class EventTracker(private val cfg: Config = Config()) {

    data class Config(
        val minIou: Float = 0.25f,
        val minHits: Int = 3,
        val minConfianca: Float = 0.45f,
        val maxGapMs: Long = 1500L,
        val cooldownMs: Long = 8000L,
        val maxTracks: Int = 24,
    )

    private class Track(
        val id: Long,
        val categoria: UrbanCategory,
        var caixa: BoundingBox,
        var melhor: RawDetection,
        val primeiro: Long,
        var ultimo: Long,
        var hits: Int,
        var confirmado: Boolean = false,
    )

    private data class Confirmado(val categoria: UrbanCategory, val caixa: BoundingBox, val ts: Long)

    private val tracks = ArrayList<Track>()
    private val recentes = ArrayList<Confirmado>()
    private val proximoId = AtomicLong(1)
    private val lock = Any()

    val tracksAtivos: Int get() = synchronized(lock) { tracks.size }
    /**
     * Ids start at 1, so after creating 5 tracks the counter is 6 and this returns 5.
     */
    val totalTracksCriados: Long get() = proximoId.get() - 1

    /** Snapshot seguro (imutável) dos tracks ativos. */
    data class TrackSnapshot(
        val id: Long,
        val categoria: UrbanCategory,
        val caixa: BoundingBox,
        val hits: Int,
        val confirmado: Boolean,
        val confianca: Float,
    )

    fun snapshotTracks(): List<TrackSnapshot> = synchronized(lock) {
        tracks.map { t ->
            TrackSnapshot(t.id, t.categoria, t.caixa, t.hits, t.confirmado, t.melhor.confianca)
        }
    }

    fun processar(deteccoes: List<RawDetection>, agora: Long): List<ConfirmedEvent> {
        synchronized(lock) {
            // Expiring first keeps tracks silent for more than maxGapMs from matching this frame's
            // detections.
            expirar(agora)
            val eventos = ArrayList<ConfirmedEvent>()
            val usados = LinkedHashSet<Long>()

            // Filtra pela confiança mínima e ordena por confiança desc.
            for (det in deteccoes.filter { it.confianca >= cfg.minConfianca }.sortedByDescending { it.confianca }) {
                // Candidatos: mesma categoria, não já usado nesta chamada.
                val alvo = tracks
                    .filter { it.categoria == det.categoria && it.id !in usados }
                    .maxByOrNull { it.caixa.iou(det.caixa) }
                    ?.takeIf { it.caixa.iou(det.caixa) >= cfg.minIou }

                if (alvo != null) {
                    usados += alvo.id
                    alvo.caixa = det.caixa
                    alvo.ultimo = agora
                    alvo.hits += 1
                    // Only strictly better evidence replaces melhor, so on ties the earlier
                    // detection stays.
                    if (det.qualidadeEvidencia > alvo.melhor.qualidadeEvidencia) alvo.melhor = det
                    // The track is marked confirmed even when the cooldown suppresses the event,
                    // so it never emits an event later.
                    if (!alvo.confirmado && alvo.hits >= cfg.minHits) {
                        alvo.confirmado = true
                        if (!ehRepeticao(det, agora)) {
                            recentes += Confirmado(det.categoria, det.caixa, agora)
                            eventos += montarEvento(alvo, agora)
                        }
                    }
                } else if (tracks.size < cfg.maxTracks) {
                    // New tracks start at one hit; with minHits 3, two more matched calls are
                    // needed to confirm. When maxTracks is reached, unmatched detections are
                    // dropped.
                    tracks += Track(proximoId.getAndIncrement(), det.categoria, det.caixa, det, agora, agora, 1)
                }
            }
            return eventos
        }
    }

    /** Evita repetir o mesmo problema perto no tempo (cooldown). */
    private fun ehRepeticao(det: RawDetection, agora: Long): Boolean =
        recentes.any { r ->
            r.categoria == det.categoria &&
                (agora - r.ts) <= cfg.cooldownMs &&
                r.caixa.iou(det.caixa) >= cfg.minIou
        }

    /**
     * Severity uses the best evidence, not the latest detection.
     */
    private fun montarEvento(t: Track, agora: Long): ConfirmedEvent {
        val melhor = t.melhor
        return ConfirmedEvent(
            trackId = t.id,
            categoria = t.categoria,
            deteccao = melhor,
            primeiroFrameTs = t.primeiro,
            confirmadoTs = agora,
            frames = t.hits,
            severidade = SeverityEstimator.classificar(melhor),
            scoreSeveridade = SeverityEstimator.score(melhor),
        )
    }

    private fun expirar(agora: Long) {
        // The comparison is strict: a gap of exactly maxGapMs, or a cooldown of exactly
        // cooldownMs, survives.
        tracks.removeAll { agora - it.ultimo > cfg.maxGapMs }
        recentes.removeAll { agora - it.ts > cfg.cooldownMs }
    }

    /**
     * Ids are not reset, so tracks created after clearing keep increasing ids.
     */
    fun limpar() = synchronized(lock) { tracks.clear(); recentes.clear() }
}
