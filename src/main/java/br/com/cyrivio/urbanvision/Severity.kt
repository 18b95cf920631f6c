package br.com.cyrivio.urbanvision

/** Severidade estimada de um problema (ver [SeverityEstimator]). */
enum class Severity { BAIXA, MEDIA, ALTA }
