/*
 * Builds the statistics screen from two view model flows: the UI state and the selected period. A
 * segmented row lets the user pick a period. A card shows the monitored distance, the date of the
 * first record, a proportional bar and one row per comfort level. Recommendation cards and a
 * disclaimer follow. Picking a period only calls setPeriod, so the screen shows the new data once
 * the view model emits it. RodagemBar and LevelRow read the same RodagemStats, and every distance
 * goes through formatKm.
 */
package br.com.cyrivio.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.domain.stats.RecommendationSeverity
import br.com.cyrivio.domain.stats.RodagemStats
import br.com.cyrivio.ui.components.color
import br.com.cyrivio.ui.theme.Spacing
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun StatsScreen(viewModel: StatsViewModel = hiltViewModel()) {
    // collectAsState with no initial value works only on a StateFlow, so each emission of ui or
    // period recomposes the parts that read them.
    val ui by viewModel.ui.collectAsState()
    val period by viewModel.period.collectAsState()

    // verticalScroll comes before padding, so the padding belongs to the scrolled content and
    // scrolls with it instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.lg),
    ) {
        Text(
            "Rodagem",
            modifier = Modifier.padding(bottom = Spacing.md),
            style = MaterialTheme.typography.titleLarge,
        )

        // --- Chips de período ---
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // The order of StatsPeriod.entries sets the button order. Passing index and size to
            // itemShape gives only the first and last buttons rounded outer corners. The highlight
            // comes from the collected period, not local state, so it moves only after the view
            // model emits.
            StatsPeriod.entries.forEachIndexed { index, p ->
                SegmentedButton(
                    selected = period == p,
                    onClick = { viewModel.setPeriod(p) },
                    shape = SegmentedButtonDefaults.itemShape(index, StatsPeriod.entries.size),
                    label = { Text(p.label) },
                )
            }
        }
        Spacer(Modifier.height(Spacing.lg))

        // --- Card de rodagem monitorada ---
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(Spacing.lg)) {
                Text(
                    "Distância monitorada",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The headline total uses the same unit and rounding rules as the per-level rows;
                // for example, 0.45 shows as "450 m".
                Text(
                    formatKm(ui.stats.totalKm),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                )
                // When firstTimestamp is null the "desde" line is left out entirely. Date(it)
                // reads the value as epoch milliseconds, and the date follows the device locale
                // while distances always use pt-BR.
                ui.stats.firstTimestamp?.let {
                    val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    Text(
                        "desde ${fmt.format(Date(it))}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(Spacing.md))
                RodagemBar(ui.stats)
                Spacer(Modifier.height(Spacing.md))
                // The labels and levels are fixed here, while km and pct come straight from the
                // stats, so this screen does not check that the percentages add up to 100.
                LevelRow(ComfortLevel.COMFORTABLE, "Confortável", ui.stats.kmGood, ui.stats.pctGood)
                LevelRow(ComfortLevel.MODERATE, "Moderado", ui.stats.kmModerate, ui.stats.pctModerate)
                LevelRow(ComfortLevel.UNCOMFORTABLE, "Desconfortável", ui.stats.kmBad, ui.stats.pctBad)
            }
        }

        Spacer(Modifier.height(Spacing.lg))

        // --- Recomendações baseadas em rodagem ---
        Text(
            "Cuidados com o veículo",
            modifier = Modifier.padding(vertical = Spacing.xs),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        // An empty list leaves only the section header and the disclaimer. The single attention
        // flag picks the card colour, the icon and its tint together, and any other severity gets
        // the neutral styling.
        ui.recommendations.forEach { rec ->
            val attention = rec.severity == RecommendationSeverity.ATTENTION
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = Spacing.xs),
                colors = CardDefaults.cardColors(
                    containerColor = if (attention) {
                        MaterialTheme.colorScheme.tertiaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    },
                ),
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The icon has no contentDescription, so screen readers skip it and read only
                    // the title and message texts.
                    Icon(
                        imageVector = if (attention) Icons.Outlined.Build else Icons.Outlined.Info,
                        contentDescription = null,
                        tint = if (attention) {
                            MaterialTheme.colorScheme.onTertiaryContainer
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(
                            rec.title,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(rec.message, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        Spacer(Modifier.height(Spacing.md))
        Text(
            "⚠️ As sugestões acima são estimativas educativas calculadas a partir " +
                "da rodagem monitorada pelo app — que pode ser menor que a rodagem " +
                "real do veículo. Elas não substituem o plano de manutenção do " +
                "manual do fabricante nem a avaliação de um mecânico.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(Spacing.sm))
    }
}

@Composable
fun RodagemBar(stats: RodagemStats, height: Dp = 12.dp) {
    // With a zero or negative total there is nothing to split, so a plain surfaceVariant track of
    // the same height and shape stands in, and the early return skips the segmented Row.
    if (stats.totalKm <= 0.0) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(50))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
        return
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(50)),
    ) {
        // Each level with km above zero gets a Box weighted by its distance, so widths are shares
        // of kmGood + kmModerate + kmBad, not of totalKm. For example, 30, 10 and 0 give 3/4 and
        // 1/4 of the width, and the zero level is skipped because weight rejects values that are
        // not positive. Clipping the Row rounds whichever segments end up first and last. If
        // totalKm is positive but all three are zero, the Row stays empty.
        listOf(
            ComfortLevel.COMFORTABLE to stats.kmGood,
            ComfortLevel.MODERATE to stats.kmModerate,
            ComfortLevel.UNCOMFORTABLE to stats.kmBad,
        ).forEach { (level, km) ->
            if (km > 0.0) {
                Box(
                    modifier = Modifier
                        .weight(km.toFloat())
                        .fillMaxHeight()
                        .background(level.color()),
                )
            }
        }
    }
}

@Composable
private fun LevelRow(level: ComfortLevel, label: String, km: Double, pct: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses level.color(), the same colour as that level's bar segment, so each row
        // matches its slice of the bar.
        Box(
            modifier = Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(level.color()),
        )
        Spacer(Modifier.width(Spacing.sm))
        // weight(1f) makes the label take the leftover width, which pushes the distance and
        // percentage to the right edge.
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(
            formatKm(km),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(Spacing.sm))
        // The fixed 38dp width keeps the percentage column aligned across the three rows whether
        // it shows one digit or three.
        Text(
            "$pct%",
            modifier = Modifier.width(38.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Picks the unit and precision from the size of the value. 100 and up gives whole kilometres
 * (123.6 becomes "124 km"). From 1 up to 100 gives one decimal with a pt-BR comma (12.34 becomes
 * "12,3 km"). Below 1 gives whole metres (0.4567 becomes "457 m"). Rounding happens after the
 * branch is chosen, so 99.96 gives "100,0 km". Negative values fall into the metres branch.
 */
fun formatKm(km: Double): String = when {
    km >= 100 -> "%.0f km".format(Locale("pt", "BR"), km)
    km >= 1.0 -> "%.1f km".format(Locale("pt", "BR"), km)
    else -> "%.0f m".format(Locale("pt", "BR"), km * 1000)
}
