/*
 * Stores the given flag under the CAMERA_TEMPO_REAL key of these mutable preferences.
 */
package br.com.cyrivio.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setCameraTempoReal(value: Boolean) {
    this[AppPreferences.Keys.CAMERA_TEMPO_REAL] = value
}
