package br.com.cyrivio.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Incrementa o contador de ocorrências e devolve o código sequencial (1,2,3,...).
 */
fun MutablePreferences.proximoCodigoOcorrencia(): Int {
    // A missing counter counts as zero, so the first code is 1.
    val novo = (this[AppPreferences.Keys.CONTADOR_OCORRENCIA] ?: 0) + 1
    // The new value is written back before returning, so repeated calls never hand out the same
    // code.
    this[AppPreferences.Keys.CONTADOR_OCORRENCIA] = novo
    return novo
}
