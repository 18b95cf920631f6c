package br.com.cyrivio.domain.stats

/** Uma recomendação de manutenção gerada pelo [MaintenanceAdvisor]. */
data class Recommendation(
    val title: String,
    val message: String,
    val severity: RecommendationSeverity
)
