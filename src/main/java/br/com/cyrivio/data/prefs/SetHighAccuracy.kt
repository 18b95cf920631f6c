/*
 * Stores the given flag under the HIGH_ACCURACY key of these mutable preferences.
 */
package br.com.cyrivio.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setHighAccuracy(value: Boolean) {
    this[AppPreferences.Keys.HIGH_ACCURACY] = value
}
