/*
 * Shows a phone-mounting guide: a card holding a canvas sketch of a car seen from the side, then
 * two bulleted lists of fixed tips. Theme colours are read in the composable and handed to a plain
 * drawing function, which sizes every shape from the canvas width and height. The phone, cone
 * offsets and pothole depth use raw pixels, so they keep one size while the car scales.
 */
package br.com.cyrivio.ui.camera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.cyrivio.ui.theme.Spacing
import br.com.cyrivio.ui.theme.colorDeteccao

/**
 * Desenho esquemático de onde prender o celular no carro, com a lente apontando
 * para a pista, seguido das dicas de montagem e de funcionamento.
 */
@Composable
fun GuiaMontagemCamera(modifier: Modifier = Modifier) {
    // Read here because the Canvas draw lambda is not composable and cannot read MaterialTheme
    // itself.
    val corLinha = MaterialTheme.colorScheme.onSurfaceVariant
    val corDestaque = MaterialTheme.colorScheme.primary
    val corVia = MaterialTheme.colorScheme.outline

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // Compose bounds a size request by incoming constraints, so after fillMaxWidth and
            // padding the width follows the card minus 36 dp; only the 190 dp height holds as
            // written.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp)
                    .size(width = 320.dp, height = 190.dp),
            ) {
                // The DrawScope receiver is passed explicitly because the helper takes it as a
                // parameter rather than as an extension receiver.
                desenharCarroComCelular(this, corLinha, corDestaque, corVia)
            }
        }

        Text(
            text = "Onde prender o celular",
            modifier = Modifier.padding(top = Spacing.lg, bottom = 6.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )

        // These are display strings only; nothing in this file enforces the angle or the 8-second
        // figure they state.
        val dicas = listOf(
            "📍 No TETO do veículo (carro, ônibus ou caminhão de lixo), com suporte magnético ou ventosa firme.",
            "📷 Câmera para a FRENTE, inclinada ~20° para baixo: a via deve ocupar o terço inferior da imagem.",
            "🔌 Ligue o carregador — a câmera ligada consome bateria.",
            "🧽 Limpe a lente antes de sair: poeira vira borrão em toda foto.",
            "🚗 O para-brisa também funciona, mas o reflexo do vidro piora a foto.",
        )
        // Each string becomes one Marcador row, in list order.
        dicas.forEach { Marcador(it) }

        Text(
            text = "Como funciona",
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        val como = listOf(
            "A foto é tirada SOZINHA quando o carro passa por um buraco — você não precisa fazer nada.",
            "São no máximo uma foto a cada 8 segundos, para não repetir o mesmo buraco.",
            "As fotos entram na fila e sobem junto com as medições, respeitando sua opção de Wi-Fi.",
            "A posição gravada é a do momento do tranco, não a do disparo da câmera.",
        )
        como.forEach { Marcador(it) }
    }
}

@Composable
private fun Marcador(texto: String) {
    // Top alignment keeps the bullet level with the first line when the text wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Text("•", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        Text(texto, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp, lineHeight = 19.sp)
    }
}

private fun desenharCarroComCelular(escopo: DrawScope,
    corLinha: Color,
    corDestaque: Color,
    corVia: Color,
) {
    val w = escopo.size.width
    val h = escopo.size.height
    val traco = Stroke(width = 2.5f)

    // Pista
    val chao = h * 0.80f
    // Road line at 80% of the height; with h = 500 px it sits at y = 400, and everything below is
    // placed relative to it.
    escopo.drawLine(corVia, Offset(0f, chao), Offset(w, chao), strokeWidth = 3f)
    escopo.drawLine(
        corVia.copy(alpha = 0.55f), Offset(0f, chao + 12f), Offset(w, chao + 12f),
        strokeWidth = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 12f)),
    )

    // Silhueta do carro (vista lateral)
    val corpo = Path().apply {
        // The outline starts on the road, rises to bonnet height (52%), up to the roof (30%)
        // between 34% and 66% of the width, then closes back along the road.
        moveTo(w * 0.10f, chao)
        lineTo(w * 0.10f, h * 0.52f)
        lineTo(w * 0.26f, h * 0.52f)
        lineTo(w * 0.34f, h * 0.30f)
        lineTo(w * 0.66f, h * 0.30f)
        lineTo(w * 0.74f, h * 0.52f)
        lineTo(w * 0.88f, h * 0.52f)
        lineTo(w * 0.88f, chao)
        close()
    }
    // The fill is drawn first so the full-strength outline lands on top of it.
    escopo.drawPath(corpo, corLinha.copy(alpha = 0.12f))
    escopo.drawPath(corpo, corLinha, style = traco)

    // Rodas
    val raio = h * 0.075f
    escopo.drawCircle(corLinha, raio, Offset(w * 0.26f, chao))
    escopo.drawCircle(corLinha, raio, Offset(w * 0.72f, chao))
    // The hubs are drawn after the tyres, in the road colour, so they stand out on the tyres in
    // either theme. Wheel centres sit on chao, which puts half of each wheel below the road line.
    escopo.drawCircle(corVia, raio * 0.45f, Offset(w * 0.26f, chao))
    escopo.drawCircle(corVia, raio * 0.45f, Offset(w * 0.72f, chao))

    // Celular no teto (retângulo + suporte)
    val cx = w * 0.42f
    // Same 30% height as the roof line, and 42% lies inside the roof span, so the phone stands on
    // the roof; with w = 900 px, cx = 378.
    val cy = h * 0.30f
    // The 18 × 30 px body runs from cy − 26 to cy + 4, so its bottom 4 px dip below the roof line.
    escopo.drawRoundRect(
        corDestaque, topLeft = Offset(cx - 9f, cy - 26f),
        size = Size(18f, 30f),
        cornerRadius = CornerRadius(4f, 4f),
    )
    // Drawn after the phone body, so this 5 px mount stroke shows on top of it.
    escopo.drawLine(corLinha, Offset(cx, cy), Offset(cx, cy - 4f), strokeWidth = 5f)

    // Cone de visada da lente apontando para a pista
    val cone = Path().apply {
        // The cone leaves the phone's left edge and widens to 2% of the width, spanning 6 px above
        // to 16 px below the road, so it points the same way as the arrow.
        moveTo(cx - 9f, cy - 14f)
        lineTo(w * 0.02f, chao - 6f)
        lineTo(w * 0.02f, chao + 16f)
        lineTo(cx - 9f, cy - 2f)
        close()
    }
    escopo.drawPath(cone, corDestaque.copy(alpha = 0.16f))
    escopo.drawPath(cone, corDestaque.copy(alpha = 0.5f), style = Stroke(width = 1.5f))

    // Seta indicando a frente
    val seta = Path().apply {
        // Three open subpaths share the tip at 6% width: a shaft to the right and two barbs. The
        // arrow therefore points left, and it is stroked because open paths have nothing to fill.
        moveTo(w * 0.06f, h * 0.14f)
        lineTo(w * 0.20f, h * 0.14f)
        moveTo(w * 0.06f, h * 0.14f)
        lineTo(w * 0.10f, h * 0.10f)
        moveTo(w * 0.06f, h * 0.14f)
        lineTo(w * 0.10f, h * 0.18f)
    }
    escopo.drawPath(seta, corLinha, style = Stroke(width = 2f))

    // Um buraco na pista, dentro do quadro
    val buraco = Path().apply {
        // Spans 6% to 18% of the width at most 10 px deep, inside the cone's reach and above the
        // dashed line at +12 px.
        moveTo(w * 0.06f, chao)
        lineTo(w * 0.09f, chao + 9f)
        lineTo(w * 0.15f, chao + 10f)
        lineTo(w * 0.18f, chao)
        close()
    }
    // Drawn last, so it covers the solid road line where they overlap.
    escopo.drawPath(buraco, colorDeteccao.copy(alpha = 0.75f))
}
