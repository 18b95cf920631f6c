/*
 * Builds the app's home screen in Jetpack Compose from the StatsViewModel's UI state and five
 * callbacks that the caller supplies. MainScreen lays out a header with a settings button, two
 * operation tiles and, when enough distance is recorded, a summary of the latest riding. Every
 * callback defaults to a no-op, so a tap does nothing until the caller wires up navigation.
 * OperacaoTile and IconButtonRounded are private helpers that only MainScreen uses, and they hold
 * no state of their own.
 */
package br.com.cyrivio.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Vibration
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import br.com.cyrivio.ui.components.SummaryCard
import br.com.cyrivio.ui.stats.StatsViewModel
import br.com.cyrivio.ui.stats.formatKm
import br.com.cyrivio.ui.theme.Spacing

/**
 * Tela inicial.
 * Header + duas trilhas de operação (card com ícone forma `rounded` 11 → accent 14%)
 * + último card de rodagem (se houver dados).
 */
@Composable
fun MainScreen(
    statsViewModel: StatsViewModel = hiltViewModel(),
    onIniciarInspecaoVisual: () -> Unit = {},
    onIniciarConforto: () -> Unit = {},
    onAbrirConfiguracoes: () -> Unit = {},
    onOpenStats: () -> Unit = {},
) {
    // collectAsState() with no initial value exists only for StateFlow, so the first frame uses
    // the flow's current value. Each new emission recomposes the screen through the delegated
    // statsUi property.
    val statsUi by statsViewModel.ui.collectAsState()

    // verticalScroll comes before padding, so the Spacing.xl inset sits inside the scrolled
    // content and scrolls with it rather than staying fixed at the screen edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column all the width the settings button leaves, which
            // pins the button to the right edge whatever the text length.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Rota Confortável",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    text = "Monitoramento inteligente das vias",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only the small circular icon is clickable, not the whole header row.
            IconButtonRounded(onClick = onAbrirConfiguracoes)
        }

        Spacer(Modifier.height(Spacing.xl))
        Text(
            "OPERAÇÃO",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(Spacing.sm))

        OperacaoTile(
            icone = Icons.Outlined.PhotoCamera,
            titulo = "Inspeção Visual",
            descricao = "Detecte problemas nas ruas usando a câmera e inteligência visual.",
            onIniciar = onIniciarInspecaoVisual,
        )
        Spacer(Modifier.height(Spacing.md))
        OperacaoTile(
            icone = Icons.Outlined.Vibration,
            titulo = "Conforto do Pavimento",
            descricao = "Analise as vibrações da via usando os sensores do celular.",
            onIniciar = onIniciarConforto,
        )

        // The summary appears only when totalKm is strictly above 0.05. A value of exactly 0.05
        // hides it, while 0.06 shows it, so tiny or empty recordings never produce a near-zero
        // card.
        if (statsUi.stats.totalKm > 0.05) {
            Spacer(Modifier.height(Spacing.xl))
            Text(
                "ÚLTIMA RODAGEM",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(Spacing.sm))
            // The title uses formatKm for the distance, and the meta line shows pctGood,
            // pctModerate and pctBad exactly as the stats provide them. Nothing here checks that
            // the three values add up to 100.
            SummaryCard(
                icone = Icons.Outlined.Insights,
                titulo = "${formatKm(statsUi.stats.totalKm)} monitorados",
                meta = "${statsUi.stats.pctGood}% bom · ${statsUi.stats.pctModerate}% moderado · ${statsUi.stats.pctBad}% ruim",
                textoAcao = "Ver rodagem",
                onClick = onOpenStats,
            )
        }

        Spacer(Modifier.height(Spacing.lg))
    }
}

/**
 * Renders one operation card with an icon badge, a title, a description and a full-width start
 * button. Only the button calls onIniciar, so taps elsewhere on the card do nothing.
 */
@Composable
private fun OperacaoTile(
    icone: ImageVector,
    titulo: String,
    descricao: String,
    onIniciar: () -> Unit,
) {
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    Card(modifier = Modifier.fillMaxWidth(), colors = colors) {
        Column(modifier = Modifier.padding(Spacing.lg)) {
            Row(verticalAlignment = Alignment.Top) {
                // The badge is a 38dp square with an 11dp corner radius. It is filled with the
                // primary colour at 14% alpha, and the icon is drawn in full primary on top of it.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // contentDescription is null because the title text next to the icon already
                    // names the operation for screen readers.
                    Icon(icone, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.width(Spacing.md))
                Column(modifier = Modifier.weight(1f)) {
                    Text(titulo, style = MaterialTheme.typography.titleMedium)
                    Text(
                        descricao,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(Spacing.md))
            Button(onClick = onIniciar, modifier = Modifier.fillMaxWidth()) {
                Text("Iniciar")
            }
        }
    }
}

/**
 * Draws a 36dp circular settings button. The clip comes before background and clickable, so both
 * the fill and the press ripple stay within the circle.
 */
@Composable
private fun IconButtonRounded(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Unlike the tile icons, this icon has a content description, because it is the only thing
        // that labels the button.
        Icon(
            Icons.Outlined.Settings,
            contentDescription = "Configurações",
            modifier = Modifier.size(19.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
