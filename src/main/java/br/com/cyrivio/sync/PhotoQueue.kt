package br.com.cyrivio.sync

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.util.UUID

object PhotoQueue {
    private val gson = Gson()

    private fun dir(context: Context): File =
        File(context.filesDir, "pending_photos").apply { mkdirs() }

    // enqueue and listPending share the object's lock, so a listing never sees a jpg whose json
    // is still being written.
    @Synchronized
    fun enqueue(context: Context, jpegBytes: ByteArray, meta: PendingPhotoMeta) {
        val id = UUID.randomUUID().toString()
        val d = dir(context)
        // The jpg is written before its json; a jpg left without json (an interrupted save) is
        // deleted by listPending as an orphan.
        File(d, "$id.jpg").writeBytes(jpegBytes)
        File(d, "$id.json").writeText(gson.toJson(meta))
    }

    @Synchronized
    fun listPending(context: Context): List<PendingPhoto> {
        val d = dir(context)
        // listFiles returns null on I/O failure, treated as no pending photos.
        val jpgs = d.listFiles { f -> f.extension == "jpg" } ?: emptyArray()
        return jpgs.mapNotNull { jpg ->
            val json = File(jpg.parentFile, jpg.nameWithoutExtension + ".json")
            if (!json.isFile) {
                // Metadata ausente — descarta o jpg pra não ficar lixo órfão
                jpg.delete()
                return@mapNotNull null
            }
            // Unreadable metadata skips the photo but keeps both files.
            runCatching {
                val meta = gson.fromJson(json.readText(), PendingPhotoMeta::class.java)
                PendingPhoto(jpg, json, meta)
            }.getOrNull()
        }
    }

    fun remove(photo: PendingPhoto) {
        photo.jpg.delete()
        photo.json.delete()
    }
}
