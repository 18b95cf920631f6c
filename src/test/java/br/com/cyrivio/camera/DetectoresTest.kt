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
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J14: each detector finds what it is built to find in an RGBA frame and nothing in a plain road.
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
        assertEquals(112f / 108f, asfalto.razaoRB, 0.001f)
        assertEquals(110f, asfalto.brilho, 0.5f)
        val terra = classificador.analisar(frame("terra.png"))!!
        assertEquals(PavimentoClassifier.Classe.TERRA, terra.classe)
        assertEquals(170f / 80f, terra.razaoRB, 0.001f)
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

    private fun assertCaixa(esperada: BoundingBox, caixa: BoundingBox) {
        val erro = listOf(esperada.left - caixa.left, esperada.top - caixa.top, esperada.right - caixa.right, esperada.bottom - caixa.bottom)
        assertTrue("caixa $caixa, esperada $esperada", erro.all { kotlin.math.abs(it) <= 0.02f })
    }

    /**
     * The image as CameraX's RGBA analysis output: one RGBA_8888 plane, 4 bytes a pixel, rotation 0
     * (CameraStandIn's own frame class is private to it).
     */
    private fun frame(nome: String): ImageProxy {
        val img = ImageIO.read(javaClass.getResource("/frames/$nome"))
        val buffer = ByteBuffer.allocateDirect(img.width * img.height * 4)
        for (y in 0 until img.height) for (x in 0 until img.width) buffer.putInt(img.getRGB(x, y).rotateLeft(8))
        buffer.rewind()
        val plano = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = img.width * 4
            override fun getPixelStride() = 4
            override fun getBuffer() = buffer
        }
        val info = proxy<ImageInfo> { if (it == "getRotationDegrees") 0 else null }
        return proxy<ImageProxy> {
            when (it) {
                "getFormat" -> PixelFormat.RGBA_8888
                "getPlanes" -> arrayOf<ImageProxy.PlaneProxy>(plano)
                "getWidth" -> img.width
                "getHeight" -> img.height
                "getImageInfo" -> info
                else -> null
            }
        }
    }

    private inline fun <reified T> proxy(crossinline resposta: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> resposta(m.name) } as T
}
