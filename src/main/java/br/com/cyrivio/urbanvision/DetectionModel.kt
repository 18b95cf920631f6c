/*
 * Contract for frame detectors: the caller passes each analyzed CameraX frame with its timestamp
 * and speed and gets back raw detections. The model also reports its name, version and the set of
 * categories it can return.
 */
package br.com.cyrivio.urbanvision

import androidx.camera.core.ImageProxy

/** Modelo de detecção aplicado a cada frame analisado da câmera. */
interface DetectionModel {
    val modelName: String
    val modelVersion: String
    /** Categorias que o modelo pode devolver. */
    val categorias: Set<UrbanCategory>

    /** Detecções do frame [image], capturado em [tsFrame] (epoch millis) a [speedMs]. */
    fun detectar(image: ImageProxy, tsFrame: Long, speedMs: Float): List<RawDetection>
}
