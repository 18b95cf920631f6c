/*
 * Stores the given string under the VEICULO key, replacing any earlier value.
 */
package br.com.cyrivio.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setVeiculo(value: String) {
    this[AppPreferences.Keys.VEICULO] = value
}
