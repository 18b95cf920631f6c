/*
 * Renders a full-width Material 3 card with a leading icon, a title above a muted secondary line,
 * and an optional trailing action label with a forward arrow. The caller's modifier is widened to
 * full width and made clickable only when a click handler is passed, so one composable serves both
 * tappable and static summaries. Everything sits in a single Row, where the text column takes
 * whatever width is left and pushes the optional action to the right edge. A private preview shows
 * both variants inside the app theme.
 */
package br.com.cyrivio.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import br.com.cyrivio.ui.theme.CyriVioTheme
import br.com.cyrivio.ui.theme.Spacing

/**
 * Card informativo com ícone, título, meta (subtítulo) e ação opcional.
 * Funciona tanto como cartão clicável (com [onClick]) quanto como apenas
 * informativo (sem [onClick]).
 *
 * @param icone imagem exibida à esquerda.
 * @param titulo texto principal do cartão.
 * @param meta texto secundário abaixo do título.
 * @param iconTint cor do ícone — padrão tertiary.
 * @param textoAcao texto da ação à direita (ex: "Nova verificação →"); omitido se null.
 * @param onClick ação ao clicar; quando null, o cartão é informativo.
 */
@Composable
fun SummaryCard(
    icone: ImageVector,
    titulo: String,
    meta: String,
    modifier: Modifier = Modifier,
    iconTint: Color = MaterialTheme.colorScheme.tertiary,
    textoAcao: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Shared base for both branches below, so the only difference between a clickable and a static
    // card is the added clickable modifier.
    val baseModifier = modifier.fillMaxWidth()
    // With a null onClick no clickable modifier is attached, so the card has no ripple and no
    // click semantics. The container colour is set to surface instead of the card's default.
    Card(
        modifier = if (onClick != null) baseModifier.clickable(onClick = onClick) else baseModifier,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.lg),
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // read only the texts.
            Icon(
                imageVector = icone,
                contentDescription = null,
                tint = iconTint,
            )
            // In a Row, unweighted children are measured first and this weighted column receives
            // the remaining width. Long titles therefore wrap inside it instead of pushing the
            // action label off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = titulo,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The action label is independent of onClick. A card can be clickable with no visible
            // label, or show a label that does nothing when tapped.
            if (textoAcao != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = textoAcao,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // The auto-mirrored arrow flips in right-to-left layouts. The 2.dp start
                    // padding keeps it slightly apart from the label.
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.ArrowForward,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(start = 2.dp)
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun SummaryCardPreview() {
    CyriVioTheme {
        Column(
            modifier = Modifier.padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Shows the clickable variant with both an action label and a no-op handler.
            SummaryCard(
                icone = Icons.Outlined.LocalGasStation,
                titulo = "Combustível",
                meta = "Quadro verde · IPEM/BA",
                textoAcao = "Nova verificação",
                onClick = { /* no-op no preview */ },
            )
            // Shows the defaults: tertiary tint, no action label and no click handler.
            SummaryCard(
                icone = Icons.Outlined.Info,
                titulo = "Cartão informativo",
                meta = "Sem ação de clique",
            )
        }
    }
}
