/*
 * Stores the given string under the ONIBUS_PREFIXO key, replacing any earlier value.
 */
package br.com.cyrivio.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setOnibusPrefixo(value: String) {
    this[AppPreferences.Keys.ONIBUS_PREFIXO] = value
}
