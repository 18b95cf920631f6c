/*
 * Draws one option of a single-choice list as a rounded card with an icon badge, a title and
 * subtitle, and a radio indicator at the end. Every color comes from the theme and is chosen by
 * the selecionado flag, so the caller owns the selection state and must update it inside onClick
 * for the row to change. The whole card receives clicks through selectable, while the inner
 * RadioButton only mirrors the state. The preview stacks a selected row and an unselected row to
 * compare both looks.
 */
package br.com.cyrivio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PedalBike
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import br.com.cyrivio.ui.theme.CyriVioTheme
import br.com.cyrivio.ui.theme.Spacing

/**
 * Linha clicável de seleção única (rádio) usada para escolher uma forma de uso,
 * com os tokens de Spacing e cantos de 16dp.
 *
 * @param icone ícone exibido no badge à esquerda.
 * @param titulo rótulo principal da opção.
 * @param subtitulo descrição curta que esclarece a opção.
 */
@Composable
fun SelectableRow(
    icone: ImageVector,
    titulo: String,
    subtitulo: String,
    selecionado: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All four colors below switch on the same flag. Selected rows use primary tones and
    // unselected ones fall back to neutral surface tones, so changing one branch without the
    // others can break contrast between badge, icon and card.
    val corBorda = if (selecionado) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.outlineVariant
    }
    val corFundo = if (selecionado) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surface
    }
    val corIcone = if (selecionado) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Primary at 16% alpha gives a faint tint behind the primary-colored icon when selected, so
    // the badge stands out from the primaryContainer card without hiding the icon.
    val fundoIcone = if (selecionado) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }

    // Acessível: a linha inteira é o alvo de toque; o onClick do RadioButton pode ser nulo pois
    // o `role` no `selectable` já expõe o estado selecionado ao leitor de tela.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(corFundo)
            .border(
                width = 1.5.dp,
                color = corBorda,
                shape = RoundedCornerShape(16.dp),
            )
            .selectable(
                selected = selecionado,
                onClick = onClick,
                role = Role.RadioButton,
            )
            .padding(Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // Badge de ícone com fundo suave.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(fundoIcone),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription leaves the icon out of accessibility output, so the title
            // and subtitle text carry the meaning.
            Icon(
                imageVector = icone,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = corIcone,
            )
        }

        // weight(1f) gives the text column all the width left after the 34dp badge and the radio,
        // so long subtitles wrap instead of pushing the radio off the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = titulo,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = subtitulo,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // With onClick null, the radio takes no clicks of its own, so taps fall through to the
        // row's selectable and the caller's onClick runs once per tap.
        RadioButton(
            selected = selecionado,
            onClick = null,
            colors = RadioButtonDefaults.colors(
                selectedColor = MaterialTheme.colorScheme.primary,
            ),
        )
    }
}

/**
 * This exists only for the preview. It wraps the rows in CyriVioTheme so the colorScheme and
 * typography lookups resolve to the app theme.
 */
@Preview(showBackground = true, name = "Selectable Row — claro")
@Composable
private fun SelectableRowPreview() {
    CyriVioTheme {
        Column(
            modifier = Modifier.padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Both rows have fixed selecionado values and no-op handlers, so tapping them in the
            // preview changes nothing.
            SelectableRow(
                icone = Icons.Outlined.PedalBike,
                titulo = "Bicicleta",
                subtitulo = "Use a orientação do percurso para facilitar a escolha",
                selecionado = true,
                onClick = {},
            )
            SelectableRow(
                icone = Icons.Outlined.Person,
                titulo = "A pé",
                subtitulo = "Em alguns casos pode fazer mais sentido caminhar",
                selecionado = false,
                onClick = {},
            )
        }
    }
}
