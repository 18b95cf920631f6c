/*
 * Checks the camera detectors on PNG frames turned into CameraX ImageProxy objects. frame() reads
 * a resource, applies an optional edit and may rotate it into the buffer. It packs RGBA bytes into
 * one direct ByteBuffer behind java.lang.reflect.Proxy implementations of ImageProxy and
 * ImageInfo. Each test feeds these to HeuristicPotholeModel, TexturaPavimentoModel,
 * PavimentoClassifier or OnnxPotholeModel. It then compares the category, confidence and
 * normalised box they return, where assertCaixa allows 0.02 of the frame on each edge.
 */
package br.com.cyrivio.camera

import android.graphics.PixelFormat
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.test.core.app.ApplicationProvider
import br.com.cyrivio.urbanvision.BoundingBox
import br.com.cyrivio.urbanvision.HeuristicPotholeModel
import br.com.cyrivio.urbanvision.OnnxPotholeModel
import br.com.cyrivio.urbanvision.TexturaPavimentoModel
import br.com.cyrivio.urbanvision.UrbanCategory
import java.awt.image.BufferedImage
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each detector finds what it is built to find in an RGBA frame and nothing in a plain road.
 * Frames (640x480, src/test/resources/frames): buraco.png a dark ellipse 120x70 px centred at
 * (320, 400); remendo.png an 80x40 px rough checkered patch at (280..360, 380..420); pista.png plain
 * grey road; terra.png plain brown ground.
 */
@RunWith(RobolectricTestRunner::class)
class DetectoresTest {

    @Test
    fun heuristicaAchaOBuracoOndeEleEstaENadaNaPistaLisa() {
        val modelo = HeuristicPotholeModel(BuracoVisualDetector())
        val d = modelo.detectar(frame("buraco.png"), 1234L, 10f).single()
        assertEquals(UrbanCategory.BURACO, d.categoria)
        assertEquals(1234L, d.tsFrame)
        assertTrue("confiança ${d.confianca}", d.confianca >= 0.45f)
        // The ellipse is 120x70 px centred at (320, 400), so its box spans x 260..380 and y
        // 365..435, written here as fractions of 640 and 480.
        assertCaixa(BoundingBox(260 / 640f, 365 / 480f, 380 / 640f, 435 / 480f), d.caixa)
        assertTrue(modelo.detectar(frame("pista.png"), 0L, 10f).isEmpty())
    }

    @Test
    fun texturaAchaARugosidadeOndeElaEstaENadaNaPistaLisa() {
        val modelo = TexturaPavimentoModel(TexturaVisualDetector(BuracoVisualDetector()))
        val d = modelo.detectar(frame("remendo.png"), 0L, 10f).single()
        assertEquals(UrbanCategory.PAVIMENTO_RUIM, d.categoria)
        assertCaixa(BoundingBox(280 / 640f, 380 / 480f, 360 / 640f, 420 / 480f), d.caixa)
        assertTrue(modelo.detectar(frame("pista.png"), 0L, 10f).isEmpty())
    }

    @Test
    fun classificadorDistingueAsfaltoDeTerraPelaRazaoRB() {
        val classificador = PavimentoClassifier()
        val asfalto = classificador.analisar(frame("pista.png"))!!
        assertEquals(PavimentoClassifier.Classe.ASFALTO, asfalto.classe)
        // The expected values come from pista.png's grey: its red over blue is 112/108, and its
        // brightness is about 110.
        assertEquals(112f / 108f, asfalto.razaoRB, 0.001f)
        assertEquals(110f, asfalto.brilho, 0.5f)
        val terra = classificador.analisar(frame("terra.png"))!!
        assertEquals(PavimentoClassifier.Classe.TERRA, terra.classe)
        assertEquals(170f / 80f, terra.razaoRB, 0.001f)
        // Shadows (blue under 5) stay out of the R/B statistics but count in the brightness: of the
        // 81 sampled columns (160..480, every 4), the 40 left of x=320 are dark (3, 3, 3).
        val sombra = classificador.analisar(frame("pista.png") { img ->
            for (y in 0 until img.height) for (x in 0 until 320) img.setRGB(x, y, 0xFF030303.toInt())
        })!!
        // Shadow pixels are left out of the ratio, so the class stays ASFALTO even with half the
        // frame dark.
        assertEquals(PavimentoClassifier.Classe.ASFALTO, sombra.classe)
        // 41 road columns at 110 and 40 shadow columns at 3 give (4510 + 120) / 81 ≈ 57.2.
        assertEquals((41 * 110f + 40 * 3f) / 81, sombra.brilho, 0.5f)
    }

    @Test
    fun modeloOnnxDoAppAchaOBuracoENadaNaPistaLisa() {
        val modelo = OnnxPotholeModel(ApplicationProvider.getApplicationContext())
        val d = modelo.detectar(frame("buraco.png"), 0L, 10f).single()
        assertEquals(UrbanCategory.BURACO, d.categoria)
        assertTrue("confiança ${d.confianca}", d.confianca >= 0.45f)
        // The box holds the ellipse's centre.
        assertTrue("${d.caixa}", d.caixa.left < 0.5f && d.caixa.right > 0.5f && d.caixa.top < 400 / 480f && d.caixa.bottom > 400 / 480f)
        assertTrue(modelo.detectar(frame("pista.png"), 0L, 10f).isEmpty())
    }

    @Test
    fun quadrosGirados90E270DaoACaixaNaCena() {
        // The pothole moved 60 px right of the centre line: 320..440 across, as the upright scene shows it.
        val aDireita: (BufferedImage) -> Unit = { img ->
            for (y in 0 until img.height) for (x in img.width - 1 downTo 60) img.setRGB(x, y, img.getRGB(x - 60, y))
        }
        val heuristica = HeuristicPotholeModel(BuracoVisualDetector())
        val onnx = OnnxPotholeModel(ApplicationProvider.getApplicationContext())
        for (rot in listOf(90, 270)) {
            val d = heuristica.detectar(frame("buraco.png", rot, aDireita), 0L, 10f).single()
            // Moved 60 px, the ellipse's box is 320..440 by 365..435 in upright-scene coordinates,
            // whichever way the buffer is turned.
            assertCaixa(BoundingBox(320 / 640f, 365 / 480f, 440 / 640f, 435 / 480f), d.caixa)
            val c = onnx.detectar(frame("buraco.png", rot, aDireita), 0L, 10f).single().caixa
            // The ONNX box only has to contain the moved centre, (380, 400).
            assertTrue("$rot: $c", c.left < 380 / 640f && c.right > 380 / 640f && c.top < 400 / 480f && c.bottom > 400 / 480f)
        }
    }

    private fun assertCaixa(esperada: BoundingBox, caixa: BoundingBox) {
        // Each edge's difference is in normalised units; 0.02 is 12.8 px across and 9.6 px down in
        // a 640x480 frame.
        val erro = listOf(esperada.left - caixa.left, esperada.top - caixa.top, esperada.right - caixa.right, esperada.bottom - caixa.bottom)
        assertTrue("caixa $caixa, esperada $esperada", erro.all { kotlin.math.abs(it) <= 0.02f })
    }

    /**
     * The image, changed by [editar], as CameraX's RGBA analysis output: one RGBA_8888 plane, 4 bytes
     * a pixel (CameraStandIn's own frame class is private to it). With [rot] 90 or 270 the buffer holds
     * the scene turned back, as a sensor at that angle gives it: turning it clockwise by [rot] shows it.
     */
    private fun frame(nome: String, rot: Int = 0, editar: (BufferedImage) -> Unit = {}): ImageProxy {
        val img = ImageIO.read(javaClass.getResource("/frames/$nome")).also(editar)
        // For 90 and 270 the buffer is portrait, with width and height swapped: 480x640 for these
        // frames.
        val (bw, bh) = if (rot == 0) img.width to img.height else img.height to img.width
        val buffer = ByteBuffer.allocateDirect(bw * bh * 4)
        for (by in 0 until bh) for (bx in 0 until bw) {
            // With rot 90 and a 480x640 buffer, buffer pixel (0, 0) reads scene pixel (639, 0),
            // the scene's top-right corner. So the buffer holds the scene turned
            // counter-clockwise. Rot 270 is the mirror case: buffer pixel (0, 0) reads scene pixel
            // (0, 479).
            val (x, y) = when (rot) { 90 -> bh - 1 - by to bx; 270 -> by to bw - 1 - bx; else -> bx to by }
            // getRGB returns ARGB. Rotating left by 8 bits moves alpha to the low byte, so the
            // big-endian putInt lays out R, G, B, A.
            buffer.putInt(img.getRGB(x, y).rotateLeft(8))
        }
        // Rewound so that readers start at the first pixel and not at the end where the writes
        // stopped.
        buffer.rewind()
        val plano = object : ImageProxy.PlaneProxy {
            // Rows are packed with no padding between them.
            override fun getRowStride() = bw * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = buffer
        }
        // Only the rotation is answered; every other ImageInfo method returns null.
        val info = proxy<ImageInfo> { if (it == "getRotationDegrees") rot else null }
        // Unlisted methods return null. A Proxy turns that into a NullPointerException for a
        // primitive return type, so these frames only work while the detectors call just the
        // methods listed here.
        return proxy<ImageProxy> {
            when (it) {
                "getFormat" -> PixelFormat.RGBA_8888
                "getPlanes" -> arrayOf<ImageProxy.PlaneProxy>(plano)
                "getWidth" -> bw
                "getHeight" -> bh
                "getImageInfo" -> info
                else -> null
            }
        }
    }

    /**
     * Dispatches on the method name alone; the proxy instance and the arguments are ignored.
     */
    private inline fun <reified T> proxy(crossinline resposta: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> resposta(m.name) } as T
}
