package br.com.cyrivio.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/** Velocidade (m/s) → km/h. */
fun Float.toKmh(): Float = this * 3.6f

/** Emoji para um score de conforto. */
fun Int.toComfortEmoji(): String = when {
    // Scores of 70 and up are happy, 40–69 neutral, below 40 grimacing, including negatives.
    this >= 70 -> "😊"
    this >= 40 -> "😐"
    else -> "😬"
}
