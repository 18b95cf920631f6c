/*
 * Helpers for permission checks, m/s to km/h conversion and comfort-score emoji.
 */
package br.com.cyrivio.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import br.com.cyrivio.sensors.AlgorithmConfig

fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/** Velocidade (m/s) → km/h. */
fun Float.toKmh(): Float = this * 3.6f

/** Emoji para um score de conforto. */
fun Int.toComfortEmoji(): String = when {
    // Thresholds are tested from the highest down, so the first match wins; scores below both fall
    // to the last emoji.
    this >= AlgorithmConfig.SCORE_COMFORTABLE_MIN -> "😊"
    this >= AlgorithmConfig.SCORE_MODERATE_MIN -> "😐"
    else -> "😬"
}
