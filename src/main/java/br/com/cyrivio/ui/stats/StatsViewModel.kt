/*
 * Turns stored readings into mileage statistics and maintenance recommendations for a chosen
 * period. The selected StatsPeriod lives in a MutableStateFlow. Whenever it changes, ui starts a
 * new repository query, runs RodagemCalculator and then MaintenanceAdvisor on each emitted list,
 * and exposes the result as a StateFlow whose first value is an empty StatsUi.
 */
package br.com.cyrivio.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.cyrivio.domain.repository.ReadingRepository
import br.com.cyrivio.domain.stats.MaintenanceAdvisor
import br.com.cyrivio.domain.stats.Recommendation
import br.com.cyrivio.domain.stats.RodagemCalculator
import br.com.cyrivio.domain.stats.RodagemStats
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Período da rodagem exibida; `dias` null = todo o histórico. */
enum class StatsPeriod(val label: String, val dias: Int?) {
    SEMANA("7 dias", 7),
    MES("30 dias", 30),
    TUDO("Tudo", null),
}

/** Rodagem do período e as recomendações de manutenção derivadas dela. */
data class StatsUi(
    val stats: RodagemStats = RodagemStats(),
    val recommendations: List<Recommendation> = emptyList(),
)

@HiltViewModel
class StatsViewModel @Inject constructor(
    private val repository: ReadingRepository
) : ViewModel() {

    /**
     * The period starts at TUDO, so the first query covers the whole history.
     */
    private val _period = MutableStateFlow(StatsPeriod.TUDO)
    val period: StateFlow<StatsPeriod> = _period

    /** Recalcula a cada troca de período e a cada leitura nova gravada no período. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val ui: StateFlow<StatsUi> = _period
        .flatMapLatest { p ->
            val inicio = p.dias?.let { System.currentTimeMillis() - it * DAY_MS } ?: 0L
            // flatMapLatest cancels the old period's query when a new one arrives, so a late list
            // from the old range cannot replace the new one. The start is fixed when the period is
            // set. For SEMANA it is 7 × 86,400,000 = 604,800,000 ms before now, and for TUDO it is
            // 0, up to Long.MAX_VALUE.
            repository.getReadingsByDate(inicio, Long.MAX_VALUE)
        }
        .map { readings ->
            val stats = RodagemCalculator.calculate(readings)
            // The recommendations come from this same stats object, so both parts of StatsUi
            // describe one reading list. The query stays active for 5 s after the last collector
            // leaves, for example across a rotation, and then stops.
            StatsUi(stats, MaintenanceAdvisor.recommend(stats))
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StatsUi())

    fun setPeriod(p: StatsPeriod) {
        // StateFlow ignores a value equal to the current one, so choosing the same period again
        // does not restart the query.
        _period.value = p
    }

    private companion object {
        /**
         * 24 × 60 × 60 × 1000 is 86,400,000 ms. The Long suffix makes `it * DAY_MS` a Long
         * product, so 30 days (2,592,000,000 ms) does not overflow Int.
         */
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
