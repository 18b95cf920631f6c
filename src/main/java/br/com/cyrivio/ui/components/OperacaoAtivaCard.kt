/*
 * Stateless card for an operation in progress. Every text and the stop action come from the
 * caller; the only choice made here is whether the subtitle line appears. The texts sit on the
 * primary container colour, while the full-width stop button uses the error colour to mark the
 * action that ends the operation.
 */
package br.com.cyrivio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight

import br.com.cyrivio.ui.theme.Spacing

/**
 * Card de operação em andamento (viagem ou mapeamento): rótulo pequeno, título grande,
 * subtítulo opcional, linha de detalhe e o botão que encerra a operação.
 */
@Composable
fun OperacaoAtivaCard(
    icon: ImageVector,
    tituloPequeno: String,
    tituloGrande: String,
    detalhe: String,
    textoBotao: String,
    onClickBotao: () -> Unit,
    subtitulo: String? = null,
) {
    // The card fills the width of its parent. Its height follows the content and grows by one line
    // when subtitulo is present.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        // spacedBy puts the same gap between every child, so leaving out the subtitle also removes
        // its gap.
        Column(modifier = Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the label next to it carries the
                // meaning for screen readers.
                Icon(icon, null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
                Spacer(Modifier.width(Spacing.sm))
                Text(
                    tituloPequeno,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(
                tituloGrande,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            // A null subtitle skips the Text entirely. An empty string still renders an empty line
            // and its spacing.
            if (subtitulo != null) {
                Text(subtitulo, color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.bodyMedium)
            }
            // The detail uses onSurfaceVariant instead of the container's content colour, which
            // tones it down next to the titles.
            Text(detalhe, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The button only forwards the click; ending the operation, and any confirmation step,
            // are left to onClickBotao.
            Button(
                onClick = onClickBotao,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) {
                // This icon is decorative, with textoBotao as the readable label.
                Icon(Icons.Outlined.Stop, null)
                Spacer(Modifier.width(Spacing.sm))
                Text(textoBotao)
            }
        }
    }
}
