/*
 * Fixed dp steps for padding and gaps across screens, from 4 dp up to 32 dp.
 */
package br.com.cyrivio.ui.theme

import androidx.compose.ui.unit.dp

/** Espaçamentos padrão da interface. */
object Spacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
