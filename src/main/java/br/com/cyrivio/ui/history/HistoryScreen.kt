/*
 * Shows the saved comfort readings from HistoryViewModel as a day-grouped list, with header
 * buttons for CSV export, JSON export and clearing everything. Readings arrive as state from the
 * view model. diaLabel turns each timestamp into a group label, and ReadingCard draws each entry
 * with ReadingIcon inside a circle colored by comfort level. For exports, the view model builds an
 * intent and hands it back through a callback, and the screen launches it with an activity-result
 * launcher. Clearing goes through a confirmation dialog driven by the local showClearDialog flag.
 */
package br.com.cyrivio.ui.history

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import br.com.cyrivio.domain.model.ComfortReading
import br.com.cyrivio.ui.components.color
import br.com.cyrivio.ui.theme.Spacing
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Composable
fun HistoryScreen(viewModel: HistoryViewModel = hiltViewModel()) {
    // collectAsState recomposes the screen on each emission of the readings flow, so the list, the
    // count and the dialog text all follow the stored data.
    val readings by viewModel.readings.collectAsState()
    // A plain remember keeps the flag across recompositions but not across configuration changes,
    // so an open dialog closes on rotation.
    var showClearDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The result callback is empty: the screen only starts the export activity and drops whatever
    // it returns. The launcher is registered during composition, so it already exists when a
    // button click calls launch.
    val intentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { }

    Column(modifier = Modifier.fillMaxSize()) {
        // Header com ações
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg, vertical = Spacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Histórico", style = MaterialTheme.typography.titleLarge)
            Row {
                // The view model gets a callback rather than returning an intent, so it decides
                // whether and when the launch happens.
                IconButton(onClick = {
                    viewModel.exportCsv { intent -> intentLauncher.launch(intent) }
                }) {
                    Icon(Icons.Outlined.Share, contentDescription = "Exportar CSV")
                }
                IconButton(onClick = {
                    viewModel.exportJson { intent -> intentLauncher.launch(intent) }
                }) {
                    Icon(Icons.Outlined.Description, contentDescription = "Exportar JSON")
                }
                // This only opens the dialog; the deletion itself happens in the dialog's confirm
                // button.
                IconButton(onClick = { showClearDialog = true }) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Apagar tudo")
                }
            }
        }

        HorizontalDivider()

        // When the list is empty, a centered placeholder replaces both the count line and the
        // list.
        if (readings.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Outlined.History,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.surfaceVariant
                    )
                    Spacer(Modifier.height(Spacing.lg))
                    Text(
                        "Nenhuma medição ainda.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        "Inicie uma medição na tela principal.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        } else {
            // The count is of all readings, not of one day, e.g. 12 readings show "12 medições
            // registradas".
            Text(
                "${readings.size} medições registradas",
                modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.xs),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // Agrupa por dia: cabeçalhos "Hoje" / "Ontem" / dd/MM (dd/MM/yyyy de outro ano).
            val agrupado = remember(readings) { readings.groupBy { diaLabel(it.timestamp) } }

            LazyColumn(
                contentPadding = PaddingValues(Spacing.lg),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm)
            ) {
                // groupBy keeps each label's first-seen order from readings, so the day headers
                // follow the list order. Labels of other years carry the year, so the same dd/MM in
                // two years makes two groups.
                agrupado.forEach { (dia, doDia) ->
                    item(key = "cab_$dia") { DayHeader(dia) }
                    // Readings are keyed by id so the lazy list keeps each item's state when the
                    // list changes. Compose requires keys to be unique across the whole list,
                    // which is why the headers carry the "cab_" prefix.
                    items(doDia, key = { it.id }) { reading -> ReadingCard(reading) }
                }
            }
        }
    }

    if (showClearDialog) {
        // The dialog sits outside the Column and overlays the screen. Confirm calls clearAll and
        // then closes it, while dismiss or a tap outside only closes it. The message repeats the
        // current readings.size.
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = {
                TextButton(onClick = { viewModel.clearAll(); showClearDialog = false }) {
                    Text("Apagar", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearDialog = false }) { Text("Cancelar") }
            },
            title = { Text("Apagar histórico?") },
            text = { Text("Todas as ${readings.size} medições serão apagadas permanentemente.") }
        )
    }
}

/** "Hoje", "Ontem" ou a data curta (dd/MM, dd/MM/yyyy de outro ano) para agrupar a lista por dia. */
private fun diaLabel(timestampMs: Long): String {
    // The reading's timestamp is placed in the device's default time zone, so the day boundaries
    // used for grouping follow the phone's clock settings.
    val alvo = Calendar.getInstance().apply { timeInMillis = timestampMs }
    val hoje = Calendar.getInstance()
    // Calendar.add rolls across year boundaries. On the first day of a year, ontem falls in the
    // previous year, which is why mesmoDia also compares the year.
    val ontem = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    // Order matters here. On the first day of a year, a reading from the last day of the previous
    // year matches ontem first and gets "Ontem", not a dd/MM/yyyy label. Only readings from this
    // year that are older than yesterday get plain dd/MM.
    return when {
        mesmoDia(alvo, hoje) -> "Hoje"
        mesmoDia(alvo, ontem) -> "Ontem"
        // Another year's days carry the year, so they get their own header.
        alvo.get(Calendar.YEAR) != hoje.get(Calendar.YEAR) ->
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(timestampMs))
        else -> SimpleDateFormat("dd/MM", Locale.getDefault()).format(Date(timestampMs))
    }
}

/**
 * Both fields are needed because DAY_OF_YEAR repeats every year: day 40 of two different years
 * must not count as the same day.
 */
private fun mesmoDia(a: Calendar, b: Calendar): Boolean =
    a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
        a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

@Composable
private fun ReadingCard(reading: ComfortReading) {
    // The formatter is rebuilt on each composition and uses the default locale. It omits the year
    // because the day header already says which day it is.
    val dateFormat = SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault())
    val levelColor = reading.comfortLevel.color()

    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(Spacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.size(52.dp),
                shape = CircleShape,
                color = levelColor
            ) {
                ReadingIcon(reading = reading)
            }
            Spacer(Modifier.width(Spacing.md))
            // weight(1f) gives this column all the remaining width, which pushes the speed and
            // confidence column to the card's right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    reading.comfortLevel.label,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    dateFormat.format(Date(reading.timestamp)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Coordinates are rounded to four decimals, e.g. 12.34567 shows as 12.3457. The
                // default locale picks the decimal separator, so a comma may appear between the
                // digits as well as between the two values.
                Text(
                    "${"%.4f".format(reading.latitude)}, ${"%.4f".format(reading.longitude)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                // Speed is rounded to a whole number, e.g. 47.6 shows as "48 km/h".
                Text(
                    "${String.format("%.0f", reading.speedKmh)} km/h",
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodySmall
                )
                // The score is treated as a 0–1 fraction, e.g. 0.873 gives "87% conf."; the
                // primary color marks readings whose isHighConfidence is true.
                Text(
                    "${String.format("%.0f", reading.confidenceScore * 100)}% conf.",
                    color = if (reading.isHighConfidence) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/** Cabeçalho de um dia na lista ("Hoje", "Ontem", dd/MM ou dd/MM/yyyy). */
@Composable
private fun DayHeader(dia: String) {
    // The top padding adds to the list's spacedBy gap, so each new day stands further apart from
    // the previous day's last card.
    Text(
        dia,
        modifier = Modifier.padding(top = Spacing.sm),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge
    )
}

/** Emoji do nível de conforto da leitura, centrado no círculo colorido. */
@Composable
private fun ReadingIcon(reading: ComfortReading) {
    // The Box centers the emoji within the space the enclosing 52 dp Surface gives it.
    Box(contentAlignment = Alignment.Center) {
        Text(reading.comfortLevel.emoji, style = MaterialTheme.typography.titleLarge)
    }
}
