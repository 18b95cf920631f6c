// Stand-in for the phone's camera (a device), in place of the CameraX calls the app makes:
// ProcessCameraProvider.getInstance / bindToLifecycle / unbindAll, ImageAnalysis.setAnalyzer /
// clearAnalyzer and ImageCapture.takePicture. While use cases are bound, it feeds the analyzer RGBA
// frames (PixelFormat.RGBA_8888, as CameraX's RGBA output) made from the image files the run gives
// (CameraStandIn.frames, or the system property cyrivio.camera.frames = "a.png,b.jpg"), one after
// another, each after the previous one is closed; a capture answers with the current frame as JPEG.
package br.com.cyrivio.stubs

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

object CameraStandIn {
    @Volatile var frames: List<File> =
        System.getProperty("cyrivio.camera.frames").orEmpty().split(',').filter { it.isNotBlank() }.map(::File)

    /** Pause between two frames, as a camera's frame rate. */
    @Volatile var intervalMs = 100L

    private val analyzers = mutableMapOf<ImageAnalysis, Pair<Executor, ImageAnalysis.Analyzer>>()
    @Volatile private var feeder: Thread? = null
    @Volatile private var current = 0

    val provider: ProcessCameraProvider by lazy {
        ReflectionHelpers.callConstructor(
            ProcessCameraProvider::class.java,
            ReflectionHelpers.ClassParameter(Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl"), null),
        )
    }

    /** Frames delivered to analyzers so far. */
    @Volatile var framesDelivered = 0
        private set

    fun image(index: Int): BufferedImage = ImageIO.read(frames[index % frames.size])

    internal fun setAnalyzer(use: ImageAnalysis, executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        synchronized(analyzers) { analyzers[use] = executor to analyzer }
    }

    internal fun clearAnalyzer(use: ImageAnalysis) {
        synchronized(analyzers) { analyzers.remove(use) }
    }

    internal fun bind(useCases: Array<out UseCase>) {
        val bound = useCases.filterIsInstance<ImageAnalysis>()
        if (frames.isEmpty() || bound.isEmpty()) return
        feeder?.interrupt()
        feeder = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val img = image(current)
                    for (use in bound) {
                        val (executor, analyzer) = synchronized(analyzers) { analyzers[use] } ?: continue
                        val closed = CountDownLatch(1)
                        executor.execute { analyzer.analyze(RgbaFrame(img, closed)) }
                        closed.await(5, TimeUnit.SECONDS)
                        framesDelivered++
                    }
                    current++
                    Thread.sleep(intervalMs)
                }
            } catch (_: InterruptedException) {
            }
        }.apply { isDaemon = true; name = "camera-stand-in"; start() }
    }

    internal fun unbindAll() {
        feeder?.interrupt()
        feeder = null
    }

    internal fun capture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        // With no frames the callback is never called, and a capture is answered even if no
        // ImageCapture was bound, whereas CameraX always ends takePicture with onCaptureSuccess or
        // onError.
        if (frames.isEmpty()) return
        val img = image(current)
        val rgb = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().drawImage(img, 0, 0, null)
        }
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
        executor.execute { callback.onCaptureSuccess(JpegFrame(jpeg, img.width, img.height)) }
    }

    private class Info : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        /**
         * The timestamp is read on every call, so it changes between calls on the same frame,
         * unlike CameraX, where it is the frame's fixed capture time.
         */
        override fun getTimestamp(): Long = System.nanoTime()
        /**
         * Always 0 here, whereas CameraX reports the rotation derived from the sensor orientation
         * and the target rotation.
         */
        override fun getRotationDegrees(): Int = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }

    private class Plane(private val data: ByteBuffer, private val row: Int, private val pixel: Int) :
        ImageProxy.PlaneProxy {
        override fun getRowStride() = row
        override fun getPixelStride() = pixel
        override fun getBuffer(): ByteBuffer = data
    }

    private abstract class Frame(private val w: Int, private val h: Int) : ImageProxy {
        private var crop = Rect(0, 0, w, h)
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getImageInfo(): ImageInfo = Info()
        override fun getImage(): android.media.Image? = null
    }

    /** One RGBA_8888 plane, 4 bytes a pixel, as CameraX's ImageAnalysis RGBA output. */
    private class RgbaFrame(img: BufferedImage, private val closed: CountDownLatch) : Frame(img.width, img.height) {
        private val plane = Plane(ByteBuffer.allocateDirect(img.width * img.height * 4).also { buf ->
            for (y in 0 until img.height) for (x in 0 until img.width) {
                val argb = img.getRGB(x, y)
                buf.put((argb shr 16).toByte()).put((argb shr 8).toByte()).put(argb.toByte()).put((argb ushr 24).toByte())
            }
            buf.rewind()
        }, img.width * 4, 4)
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
        override fun close() = closed.countDown()
    }

    /** A capture: the JPEG bytes in one plane, as ImageCapture's in-memory JPEG. */
    private class JpegFrame(jpeg: ByteArray, w: Int, h: Int) : Frame(w, h) {
        private val plane = Plane(ByteBuffer.wrap(jpeg), 0, 1)
        override fun getFormat() = android.graphics.ImageFormat.JPEG
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(plane)
        /**
         * Closing does nothing here, while a CameraX ImageProxy releases its image on close.
         */
        override fun close() {}
    }
}

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion")
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
        Futures.immediateFuture(CameraStandIn.provider)
}

@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        CameraStandIn.bind(useCases)
        // Returns null and ignores the owner and selector, while CameraX's bindToLifecycle returns
        // the bound Camera.
        return null
    }

    @Implementation
    fun unbindAll() = CameraStandIn.unbindAll()
}

@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    @org.robolectric.annotation.RealObject lateinit var real: ImageAnalysis

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) = CameraStandIn.setAnalyzer(real, executor, analyzer)

    @Implementation
    fun clearAnalyzer() = CameraStandIn.clearAnalyzer(real)
}

@Implements(ImageCapture::class)
class ShadowImageCapture {
    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) =
        CameraStandIn.capture(executor, callback)
}
