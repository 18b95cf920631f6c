/*
 * Stacks a large value above a small caption in a horizontally centred Column. The caller can
 * change the value's colour and style, which default to the current theme's primary colour and
 * displaySmall. The caption always uses labelSmall in onSurfaceVariant.
 */
package br.com.cyrivio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview

import br.com.cyrivio.ui.theme.CyriVioTheme

/** Valor numérico grande + rótulo pequeno (ex.: "12" / "metros"). */
@Composable
fun StatDisplay(
    valor: String,
    rotulo: String,
    modifier: Modifier = Modifier,
    cor: Color = MaterialTheme.colorScheme.primary,
    estilo: TextStyle = MaterialTheme.typography.displaySmall,
) {
    // The caller's modifier goes straight to the Column, and Arrangement.Top keeps the pair at the
    // top when the Column is taller than its content.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = valor, style = estilo, color = cor)
        // The caption style and colour cannot be passed in; they always come from the theme.
        Text(
            text = rotulo,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun StatDisplayPreview() {
    // Inside CyriVioTheme, the default colour and style resolve to the app's theme.
    CyriVioTheme {
        StatDisplay(valor = "12", rotulo = "metros")
    }
}
