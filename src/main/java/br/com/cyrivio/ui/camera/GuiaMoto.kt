/*
 * Renders a static help screen for phone mounting in motorcycle mode: a card holding a canvas
 * sketch of a helmet, followed by bold headings and bulleted text rows. GuiaMoto builds the layout
 * top to bottom, hands the canvas scope to desenharCapacete for drawing, and uses Titulo and Item
 * for uniform heading and bullet styling. Nothing is remembered between recompositions; colors
 * come from the current MaterialTheme on every pass.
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.cyrivio.ui.theme.Spacing
import br.com.cyrivio.ui.theme.colorDeteccao

/** Guia da câmera em modo moto. */
@Composable
fun GuiaMoto(modifier: Modifier = Modifier) {
    // Outline color for the sketch; the accent color is used only for the phone mount so that it
    // stands out.
    val linha = MaterialTheme.colorScheme.onSurfaceVariant
    val destaque = MaterialTheme.colorScheme.primary
    // Used only to fill in the speed text further down; nothing in this file checks a speed
    // against it.
    val limiteKmh = 60

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // fillMaxWidth fixes the width before size runs, so the 320dp width request is clamped
            // to the card width minus the padding, while the height stays 200dp; desenharCapacete
            // reads the resulting size.
            Canvas(Modifier.fillMaxWidth().padding(18.dp).size(width = 320.dp, height = 200.dp)) {
                desenharCapacete(linha, destaque)
            }
        }

        Titulo("Onde prender o celular")
        listOf(
            "🪖 No TOPO do capacete, deitado, com suporte próprio de capacete (base adesiva 3M).",
            "📷 Câmera para a frente — se usar também a foto automática do buraco.",
            "🔒 Confira o travamento antes de sair. Nunca prenda só com elástico e não deixe fio solto.",
            "🏍️ Alternativa mais segura: suporte de guidão COM amortecedor — a vibração da moto pode danificar a câmera do aparelho.",
        ).forEach { Item(it) }

        Titulo("Por que a moto não mede conforto")
        listOf(
            "A moto desvia do buraco. Se ela medisse conforto, a rua apareceria melhor do que é justamente onde tem defeito.",
            "Então, em modo moto, o app envia SÓ os buracos que você engolir — e eles entram no mapa como pontos de atenção.",
            "Um mesmo buraco relatado por motos diferentes vira 'confirmado' no mapa; um relato só fica como 'possível'.",
        ).forEach { Item(it) }

        Titulo("Velocidade importa para a qualidade")
        Item(
            "Acima de $limiteKmh km/h a detecção perde confiabilidade: a suspensão e o seu corpo filtram o impacto, e o buraco passa despercebido. A velocidade vai junto de cada registro, então a central sabe o quanto confiar em cada um.",
        )
    }
}

/**
 * The large top padding is what visually separates one section from the previous one's bullets.
 */
@Composable
private fun Titulo(t: String) = Text(
    t,
    fontWeight = FontWeight.Bold,
    fontSize = 15.sp,
    modifier = Modifier.padding(top = Spacing.lg, bottom = 6.dp),
)

/**
 * Top alignment keeps the bullet beside the first line when the text wraps.
 */
@Composable
private fun Item(t: String) =
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Text("•", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        Text(t, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.5.sp, lineHeight = 19.sp)
    }

/**
 * Desenho minimalista de um capacete de moto de perfil: casca redonda,
 * viseira translúcida, suporte de celular no topo, uma seta indicando a
 * frente e a estrada com um buraco.
 */
private fun DrawScope.desenharCapacete(cor: Color, destaque: Color) {
    val w = size.width
    val h = size.height
    // Shared by the shell outline only; the other shapes pass their own stroke widths.
    val traco = Stroke(2.5f)

    // Casca do capacete
    val cx = w * 0.42f
    // Shell geometry scales with the canvas; for example, 320×200 gives cx=134.4, cy=104, raio=52.
    val cy = h * 0.52f
    val raio = h * 0.26f
    // Fill is drawn before the outline so the stroke stays on top.
    drawCircle(cor.copy(alpha = 0.1f), raio, Offset(cx, cy))
    drawCircle(cor, raio, Offset(cx, cy), style = traco)

    // Viseira (arco translúcido)
    val viseira = Path().apply {
        // All visor points are offsets of raio to the left of the center, which places the visor
        // on the side the arrow marks as the front.
        moveTo(cx - raio * 0.98f, cy - raio * 0.12f)
        quadraticBezierTo(cx - raio * 0.55f, cy - raio * 0.62f, cx - raio * 0.05f, cy - raio * 0.5f)
        lineTo(cx - raio * 0.1f, cy + raio * 0.2f)
        quadraticBezierTo(cx - raio * 0.6f, cy + raio * 0.34f, cx - raio * 0.98f, cy + raio * 0.1f)
        close()
    }
    drawPath(viseira, cor.copy(alpha = 0.22f))
    drawPath(viseira, cor, style = Stroke(2f))

    // Suporte de celular no topo
    drawRoundRect(destaque, Offset(cx - 26f, cy - raio - 16f), Size(52f, 13f), CornerRadius(3f, 3f))
    drawLine(cor, Offset(cx - 20f, cy - raio - 3f), Offset(cx + 20f, cy - raio - 3f), strokeWidth = 4f)

    // Tronco do piloto descendo do capacete
    val tronco = Path().apply {
        // Starts just under the shell and curves down and to the right, ending near the bottom
        // edge.
        moveTo(cx - raio * 0.5f, cy + raio * 0.95f)
        quadraticBezierTo(cx + raio * 0.2f, cy + raio * 1.5f, cx + raio * 1.5f, h * 0.95f)
    }
    drawPath(tronco, cor, style = Stroke(3.5f))

    // Traço inclinado com ponto na ponta, à frente do capacete
    drawLine(cor, Offset(w * 0.10f, h * 0.72f), Offset(w * 0.20f, h * 0.60f), strokeWidth = 3f)
    drawCircle(cor, 5f, Offset(w * 0.20f, h * 0.60f))

    // Seta apontando para a frente (à esquerda)
    val seta = Path().apply {
        // Each moveTo restarts at the tip, so the stroke draws three separate segments (shaft and
        // two barbs) instead of one closed shape.
        moveTo(w * 0.06f, h * 0.16f)
        lineTo(w * 0.22f, h * 0.16f)
        moveTo(w * 0.06f, h * 0.16f)
        lineTo(w * 0.11f, h * 0.11f)
        moveTo(w * 0.06f, h * 0.16f)
        lineTo(w * 0.11f, h * 0.21f)
    }
    drawPath(seta, cor, style = Stroke(2f))

    // Estrada à frente (linha do chão + buraco visível)
    val chao = h * 0.93f
    drawLine(cor.copy(alpha = 0.5f), Offset(0f, chao), Offset(w, chao), strokeWidth = 3f)
    val buraco = Path().apply {
        moveTo(w * 0.60f, chao)
        lineTo(w * 0.64f, chao + 8f)
        lineTo(w * 0.72f, chao + 9f)
        lineTo(w * 0.76f, chao)
        close()
    }
    // Filled in the theme's detection color, so the hole matches how detections are colored
    // elsewhere in the app.
    drawPath(buraco, colorDeteccao.copy(alpha = 0.8f))
}
