/*
 * Writes tipo, prefixo, rotulo and telefone under their four FROTA keys in one call, replacing any
 * earlier values, so one edit updates all four together.
 */
package br.com.cyrivio.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setFrota(tipo: String, prefixo: String, rotulo: String, telefone: String) {
    this[AppPreferences.Keys.FROTA_TIPO] = tipo
    this[AppPreferences.Keys.FROTA_PREFIXO] = prefixo
    this[AppPreferences.Keys.FROTA_ROTULO] = rotulo
    this[AppPreferences.Keys.FROTA_TELEFONE] = telefone
}
