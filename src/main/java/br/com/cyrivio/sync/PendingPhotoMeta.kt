/*
 * Metadata saved beside each queued photo; origemOuPadrao turns a null origem into impacto.
 */
package br.com.cyrivio.sync

data class PendingPhotoMeta(
    val lat: Double,
    val lon: Double,
    val ts: Long,
    val origem: String? = "impacto",
    val codigo: String? = null,
) {
    val origemOuPadrao: String get() = origem ?: "impacto"
}
