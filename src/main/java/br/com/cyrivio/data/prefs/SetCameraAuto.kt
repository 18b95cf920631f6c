/*
 * Stores the given flag under the CAMERA_AUTO key of these mutable preferences.
 */
package br.com.cyrivio.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setCameraAuto(value: Boolean) {
    this[AppPreferences.Keys.CAMERA_AUTO] = value
}
