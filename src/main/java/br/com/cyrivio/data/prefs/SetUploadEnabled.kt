/*
 * Stores the given flag under the UPLOAD_ENABLED key of these mutable preferences.
 */
package br.com.cyrivio.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

fun MutablePreferences.setUploadEnabled(value: Boolean) {
    this[AppPreferences.Keys.UPLOAD_ENABLED] = value
}
