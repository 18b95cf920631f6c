/*
 * Draws a compact rounded status label whose dot, text and tinted background all take their color
 * from one StatusTom, so callers pick only the text and the tone. The preview lays three sample
 * pills side by side inside the app theme.
 */
package br.com.cyrivio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import br.com.cyrivio.ui.theme.CyriVioTheme
import br.com.cyrivio.ui.theme.Spacing

/**
 * Pílula compacta de status.
 *
 * @param texto  Rótulo curto
 * @param tom    Tom semântico
 */
@Composable
fun StatusPill(
    texto: String,
    tom: StatusTom,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the tint is cut to the rounded shape, and padding follows so
    // it lies inside the tint; the 100.dp radius far exceeds the pill's height, giving fully round
    // ends, and the fill is the tone color at 14% alpha.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(100.dp))
            .background(tom.cor.copy(alpha = 0.14f))
            .padding(horizontal = Spacing.sm + 2.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ponto de status
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(tom.cor),
        )
        // The label shares the dot's color at full opacity, so both stand out against the faint
        // fill.
        Text(
            text = texto,
            color = tom.cor,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF180924)
@Composable
private fun StatusPillPreview() {
    CyriVioTheme {
        Row(
            modifier = Modifier.padding(Spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Each sample uses a different tone to compare tints.
            StatusPill("99.1 km", StatusTom.OK)
            StatusPill("18 h", StatusTom.NEUTRO)
            StatusPill("Congestionado", StatusTom.PERIGO)
        }
    }
}
