/*
 * Draws a circular badge for an occurrence category. A Box is sized to tamanho, clipped to a
 * circle and filled with the category colour at 16% opacity, and the category icon sits centred
 * inside it, tinted in the full colour and described by the category label for accessibility.
 */
package br.com.cyrivio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import br.com.cyrivio.ui.theme.CyriVioTheme

/**
 * Ícone circular da ocorrência. A cor do círculo usa a mesma cor do ícone em
 * baixa opacidade.
 */
@Composable
fun OccurrenceIcon(
    categoria: CategoriaOcorrencia,
    modifier: Modifier = Modifier,
    tamanho: Dp = 36.dp,
) {
    // Size comes first, then clip, then background, so the fill is drawn inside the circle;
    // putting background before clip would paint a square.
    Box(
        modifier =
            modifier
                .size(tamanho)
                .clip(CircleShape)
                .background(categoria.cor.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes 55% of the badge, so the default 36.dp gives about 19.8.dp and leaves a
        // tinted ring around it.
        Icon(
            imageVector = categoria.icone,
            contentDescription = categoria.rotulo,
            modifier = Modifier.size(tamanho * 0.55f),
            tint = categoria.cor,
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun OccurrenceIconPreview() {
    // The preview uses the app theme and 12.dp of padding, so the circle is not drawn flush
    // against the edge.
    CyriVioTheme {
        Box(Modifier.padding(12.dp)) {
            OccurrenceIcon(categoria = CategoriaOcorrencia.BURACO)
        }
    }
}
