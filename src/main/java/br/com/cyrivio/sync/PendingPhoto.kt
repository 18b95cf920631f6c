/*
 * Pairs a queued photo's jpg file with its json file and parsed metadata.
 */
package br.com.cyrivio.sync

import java.io.File

data class PendingPhoto(
    val jpg: File,
    val json: File,
    val meta: PendingPhotoMeta
)
