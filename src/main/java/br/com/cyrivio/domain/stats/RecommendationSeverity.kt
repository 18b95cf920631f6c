/*
 * Two severity grades for maintenance recommendations: informational or needing attention.
 */
package br.com.cyrivio.domain.stats

enum class RecommendationSeverity { INFO, ATTENTION }
