/*
 * Shows the choice of how this phone will operate as two tappable cards, and reports the pick only
 * through the two callbacks. The screen holds no state and does no navigation itself.
 * OperacaoScreen stacks a title, a hint and one OpcaoCard per mode, and each card passes its click
 * unchanged to the callback it receives, so the caller decides what choosing a mode does.
 */
package br.com.cyrivio.ui.operacao

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import br.com.cyrivio.ui.theme.Spacing

/** Escolha do modo de operação: motorista de ônibus ou frota da prefeitura. */
@Composable
fun OperacaoScreen(
    onMotorista: () -> Unit,
    onFrota: () -> Unit,
) {
    // spacedBy puts Spacing.md between every child, so the title, the hint and the cards need no
    // spacers of their own.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Text("Operação", style = MaterialTheme.typography.titleLarge)
        Text(
            "Escolha como este celular vai operar.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The bus card calls onMotorista and the fleet card below calls onFrota; neither card
        // changes anything before calling.
        OpcaoCard(
            icone = Icons.Outlined.DirectionsBus,
            titulo = "Motorista",
            descricao = "Informe o código da linha e envie a posição do ônibus durante a viagem.",
            onClick = onMotorista,
        )
        OpcaoCard(
            icone = Icons.Outlined.DirectionsCar,
            titulo = "Frota",
            descricao = "Entre com o login do painel e mapeie o trajeto do veículo em serviço.",
            onClick = onFrota,
        )
    }
}

@Composable
private fun OpcaoCard(icone: ImageVector, titulo: String, descricao: String, onClick: () -> Unit) {
    // Card's onClick overload makes the whole card the touch target, so no inner element handles
    // taps.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(Spacing.lg), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the title text beside it already names
            // the option.
            Icon(icone, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(Spacing.md))
            // weight(1f) gives the text column the width left after the icon and the spacer, so a
            // long description wraps instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(titulo, style = MaterialTheme.typography.titleMedium)
                Text(
                    descricao,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
