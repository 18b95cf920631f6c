/*
 * Pairs raw photo bytes with an optional date string that may be null.
 */
package br.com.cyrivio.data.remote

data class StreetViewPhoto(val bytes: ByteArray, val date: String?)
