/*
 * Stores the given string under the ONIBUS_LINHA key, replacing any earlier value.
 */
package br.com.cyrivio.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setOnibusLinha(value: String) {
    this[AppPreferences.Keys.ONIBUS_LINHA] = value
}
