/*
 * Stores the given Float as-is under the SENSITIVITY key, with no range check.
 */
package br.com.cyrivio.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setSensitivity(value: Float) {
    this[AppPreferences.Keys.SENSITIVITY] = value
}
