/*
 * Shows an occurrence record in a modal bottom sheet: a header with the category icon and label, a
 * row of severity and optional confidence boxes, place and time lines, then an evidence photo
 * area. The caller supplies the photo as a composable slot that receives a boolean. The sheet
 * holds that boolean as local state and flips it through a two-option toggle, which appears only
 * when AI detection is flagged. The private helpers draw the stat boxes and toggle options, and a
 * preview renders the sheet with coloured placeholders.
 */
package br.com.cyrivio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import br.com.cyrivio.ui.theme.CyriVioTheme
import br.com.cyrivio.ui.theme.Spacing

/**
 * Ficha de ocorrência exibida em bottom sheet. Quando [temDeteccaoIa] é
 * verdadeiro, um seletor alterna [foto] entre a imagem original e a versão
 * com detecção de IA.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EvidenceBottomSheet(
    categoria: CategoriaOcorrencia,
    severidade: String,
    local: String,
    dataHora: String,
    onDismiss: () -> Unit,
    confianca: String? = null,
    temDeteccaoIa: Boolean = false,
    sheetState: SheetState = rememberModalBottomSheetState(),
    foto: @Composable (mostrarDeteccao: Boolean) -> Unit,
) {
    // Starts false, so the sheet always opens on the original photo. It is remembered without
    // keys, so a change of inputs keeps the last choice while the sheet stays in composition.
    var mostrarDeteccao by remember { mutableStateOf(false) }

    // Dismiss gestures are only reported through onDismiss. The caller decides whether the sheet
    // leaves composition.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier =
                Modifier.fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OccurrenceIcon(categoria, tamanho = 36.dp)
                Text(
                    categoria.rotulo,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(start = Spacing.md),
                )
            }
            Spacer(Modifier.height(Spacing.lg))
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Both boxes take weight 1f. With confianca null, severity fills the whole row.
                // With it present, they split the width evenly, so 300dp of space gives each box
                // 150dp minus half the spacing.
                StatBox(valor = severidade, rotulo = "Severidade", modifier = Modifier.weight(1f))
                if (confianca != null) {
                    StatBox(valor = confianca, rotulo = "Confiança", modifier = Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(Spacing.md))
            Text(local, style = MaterialTheme.typography.bodyMedium)
            Text(dataHora, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

            Spacer(Modifier.height(Spacing.lg))
            Text(
                "EVIDÊNCIA",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Spacing.sm))
            // The clip applies to the slot content too, so whatever foto draws gets the 12dp
            // rounded corners.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(8f / 5f)
                    .clip(RoundedCornerShape(12.dp)),
            ) {
                // The slot decides what each state looks like. This box only passes the current
                // flag.
                foto(mostrarDeteccao)
            }
            // Without this flag the toggle is never shown, mostrarDeteccao can never become true,
            // and foto always receives false.
            if (temDeteccaoIa) {
                Spacer(Modifier.height(Spacing.sm))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Both options read the same boolean with opposite polarity, so exactly one is
                    // highlighted at any time.
                    SegOption("Original", !mostrarDeteccao, Modifier.weight(1f)) { mostrarDeteccao = false }
                    SegOption("Detecção IA", mostrarDeteccao, Modifier.weight(1f)) { mostrarDeteccao = true }
                }
            }
            Spacer(Modifier.height(Spacing.lg))
        }
    }
}

@Composable
private fun StatBox(valor: String, rotulo: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so the weight from the Row applies before the rounded
    // clip and background.
    Box(
        modifier =
            modifier.clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(vertical = Spacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        StatDisplay(valor = valor, rotulo = rotulo, estilo = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun SegOption(texto: String, ativo: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The active option inverts the surface colours: a dark-on-light scheme turns it into a filled
    // chip with light text.
    val fundo = if (ativo) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.surface
    val cor = if (ativo) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.onSurfaceVariant
    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(9.dp))
                .background(fundo)
                .clickable(onClick = onClick)
                .padding(vertical = Spacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        Text(texto, style = MaterialTheme.typography.labelMedium, color = cor)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Preview(showBackground = true)
@Composable
private fun EvidenceBottomSheetPreview() {
    // The background Box stands in for the screen behind the sheet. The foto lambda paints a
    // different translucent colour for each toggle state, so switching options visibly changes the
    // photo area.
    CyriVioTheme {
        Box(Modifier.fillMaxSize()) {
            Text("Mapa ao fundo…", modifier = Modifier.padding(Spacing.lg))
        }
        EvidenceBottomSheet(
            categoria = CategoriaOcorrencia.CALCADA,
            severidade = "1,8/10",
            confianca = "88%",
            local = "Rua Exemplo, 100",
            dataHora = "07 de jan. de 2026 14:50",
            onDismiss = {},
            temDeteccaoIa = true,
            foto = { mostrarDeteccao ->
                val cor =
                    if (mostrarDeteccao) Color.Red.copy(alpha = .4f)
                    else Color.Green.copy(alpha = .35f)
                Box(Modifier.fillMaxSize().background(cor))
            },
        )
    }
}
