/*
 * Renders a full-width card with a bold title followed by one bulleted row per string in the given
 * list, using the theme's surfaceVariant color and the shared Spacing values for padding and gaps.
 */
package br.com.cyrivio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import br.com.cyrivio.ui.theme.Spacing

@Composable
fun ComoUsarCard(
    itens: List<String>,
    titulo: String = "Como usar no dia a dia",
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // Spacing.sm separates the title and every row evenly, so an empty list shows only the
        // title.
        Column(modifier = Modifier.padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            Text(titulo, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Each string gets its own row, and Top alignment keeps the bullet level with the
            // first line when a long item wraps.
            itens.forEach { item ->
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
                    Text("•", fontWeight = FontWeight.Bold)
                    Text(item, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
        }
    }
}
