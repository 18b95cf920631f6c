/*
 * Drives the back camera through CameraX for road monitoring. iniciar binds a still capture, an
 * RGBA analysis stream and a preview to a lifecycle owner and keeps them; anexarPreview and
 * capturar rely on them, and parar releases them. Analysis frames run on one background thread and
 * are throttled into two separate schedules: pothole search through modelo while onDeteccoes is
 * set, and surface classification that feeds onPavimento. capturar takes one still image, shrinks
 * it, turns it upright and returns it as JPEG bytes. Still-capture callbacks share the analysis
 * thread, so they wait for any frame already being analysed.
 */
package br.com.cyrivio.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Size

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import br.com.cyrivio.diagnostico.DiagnosticoLog
import br.com.cyrivio.diagnostico.PipelineStats
import br.com.cyrivio.urbanvision.DetectionModel
import br.com.cyrivio.urbanvision.RawDetection

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.io.use

@Singleton
class PotholeCamera @Inject constructor(
    @ApplicationContext private val context: Context,
    private val classificador: PavimentoClassifier,
    private val modelo: DetectionModel
) {

    /** Quando definido, os frames analisados também passam pela busca de buracos. */
    var onDeteccoes: ((List<RawDetection>) -> Unit)? = null
    /** Leitura da superfície à frente, enviada durante o monitoramento. */
    var onPavimento: ((PavimentoClassifier.Leitura) -> Unit)? = null
    /** Velocidade atual em m/s, repassada ao modelo de detecção. */
    @Volatile var velocidadeMs: Float = 0f

    /**
     * One thread runs every analyzer call and every capture callback, so frame analysis and image
     * reduction never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var provider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var preview: Preview? = null
    /**
     * Both timestamps start at zero, so the first frame passes both interval checks.
     */
    private var ultimaAnalise = 0L
    private var ultimaBuscaBuraco = 0L

    /** Verdadeiro enquanto a câmera está ligada (há captura configurada). */
    val ativa: Boolean get() = imageCapture != null

    fun anexarPreview(surface: Preview.SurfaceProvider?) {
        // Does nothing before a successful start, so the surface must be attached after iniciar.
        // A null surface detaches the preview.
        preview?.setSurfaceProvider(surface)
    }

    /** Inicia a câmera: análise de buracos + classificação de pavimento + preview. */
    suspend fun iniciar(owner: LifecycleOwner): Boolean = suspendCoroutine { cont ->
        val futuro = ProcessCameraProvider.getInstance(context)
        // Binding runs on the main executor because CameraX requires bindToLifecycle on the main
        // thread.
        futuro.addListener({
            try {
                val p = futuro.get()
                val captura = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                val analise = ImageAnalysis.Builder()
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    // 720p, ou a resolução disponível mais próxima.
                    .setResolutionSelector(
                        ResolutionSelector.Builder()
                            .setResolutionStrategy(
                                ResolutionStrategy(
                                    Size(1280, 720),
                                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                                )
                            )
                            .build()
                    )
                    .build()
                // Each frame is closed in finally. With STRATEGY_KEEP_ONLY_LATEST, CameraX sends
                // no new frame until the previous one is closed, so skipping the close would stall
                // the stream.
                analise.setAnalyzer(executor) { imagem ->
                    try {
                        val agora = System.currentTimeMillis()
                        val modoBackground = onDeteccoes != null
                        // Limits the pothole search to one frame every 400 ms. For example, after
                        // a search at t=700, a frame at t=1000 is skipped (300 < 400) and a frame
                        // at t=1100 is searched.
                        if (modoBackground && (agora - ultimaBuscaBuraco) >= INTERVALO_BURACO_MS) {
                            ultimaBuscaBuraco = agora
                            PipelineStats.frameAnalisado()
                            val achados = modelo.detectar(imagem, agora, velocidadeMs)
                            if (achados.isNotEmpty()) {
                                PipelineStats.candidatosBrutosDetectados(achados.size)
                                DiagnosticoLog.registrar(
                                    "VISUAL",
                                    "candidate detected: ${achados.size} categorias=${achados.map { it.categoria.chave }.distinct()}"
                                )
                                onDeteccoes?.invoke(achados)
                            }
                        }
                        // Runs whether or not pothole search is active. One frame can feed both
                        // the detector and the classifier.
                        if ((agora - ultimaAnalise) >= INTERVALO_ANALISE_MS) {
                            ultimaAnalise = agora
                            classificador.analisar(imagem)?.let { onPavimento?.invoke(it) }
                        }
                    } catch (_: Exception) {
                    } finally {
                        imagem.close()
                    }
                }
                val prev = Preview.Builder().build()
                // Clears any earlier bindings, so calling iniciar again replaces the use cases
                // instead of adding a second set.
                p.unbindAll()
                p.bindToLifecycle(
                    owner, CameraSelector.DEFAULT_BACK_CAMERA, captura, analise, prev
                )
                provider = p
                imageCapture = captura
                imageAnalysis = analise
                preview = prev
                cont.resume(true)
            } catch (_: Exception) {
                // After a failed start, ativa reads false and capturar returns null.
                imageCapture = null
                cont.resume(false)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Removes the analyzer before unbinding so that no further frames arrive. All fields and both
     * callbacks are cleared even when unbinding throws, which leaves ativa false.
     */
    fun parar() {
        try {
            imageAnalysis?.clearAnalyzer()
            preview?.setSurfaceProvider(null)
            provider?.unbindAll()
        } catch (_: Exception) {
        }
        provider = null
        imageCapture = null
        imageAnalysis = null
        preview = null
        onPavimento = null
        onDeteccoes = null
    }

    /** Captura uma imagem JPEG reduzida e rotacionada; null se a câmera não estiver ativa ou a captura falhar. */
    suspend fun capturar(): ByteArray? = suspendCoroutine { cont ->
        val captura = imageCapture
        if (captura == null) {
            cont.resume(null)
            return@suspendCoroutine
        }
        // The result arrives on the analysis thread, after any frame currently being processed.
        captura.takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bytes = try {
                    // Both a decode failure and an exception give null. The ImageProxy is closed
                    // in every case before the coroutine resumes.
                    reduzir(image)
                } catch (_: Exception) {
                    null
                } finally {
                    image.close()
                }
                cont.resume(bytes)
            }

            override fun onError(exception: ImageCaptureException) {
                cont.resume(null)
            }
        })
    }

    private fun reduzir(image: ImageProxy): ByteArray? {
        // Plane 0 holds the encoded JPEG bytes that ImageCapture gives to an in-memory capture.
        val buffer = image.planes[0].buffer
        val cru = ByteArray(buffer.remaining())
        buffer.get(cru)
        val original = BitmapFactory.decodeByteArray(cru, 0, cru.size) ?: return null

        val maior = maxOf(original.width, original.height)
        // The scale caps the longer side at MAX_LADO_PX. A 4000x3000 image gives 1600/4000 = 0.4,
        // producing 1600x1200. A 1280x720 image keeps a scale of 1.
        val escala = if (maior > MAX_LADO_PX) MAX_LADO_PX.toFloat() / maior else 1f
        val giro = image.imageInfo.rotationDegrees

        // A new bitmap is built only when scaling or rotation is needed. Scaling is applied before
        // rotation, and filtering smooths the downscale.
        val bmp = if (escala < 1f || giro != 0) {
            val m = Matrix()
            if (escala < 1f) m.postScale(escala, escala)
            if (giro != 0) m.postRotate(giro.toFloat())
            Bitmap.createBitmap(
                original, 0, 0, original.width, original.height, m, true
            )
        } else {
            original
        }
        return ByteArrayOutputStream().use { saida ->
            bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALIDADE, saida)
            // In the unchanged case bmp is the same object as original, so it is recycled only
            // once. Recycling happens after compress has already written the bytes.
            if (bmp !== original) bmp.recycle()
            original.recycle()
            saida.toByteArray()
        }
    }

    /**
     * The limits are in pixels, JPEG quality from 0 to 100, and milliseconds for the two analysis
     * intervals.
     */
    companion object {
        const val MAX_LADO_PX = 1600
        const val JPEG_QUALIDADE = 85
        const val INTERVALO_ANALISE_MS = 3000L
        const val INTERVALO_BURACO_MS = 400L
    }
}
