/*
 * Maps each status tone to one theme color; StatusPill reads it through cor for its dot, its text
 * and its tinted background.
 */
package br.com.cyrivio.ui.components

import androidx.compose.ui.graphics.Color
import br.com.cyrivio.ui.theme.colorComfortable
import br.com.cyrivio.ui.theme.colorInfo
import br.com.cyrivio.ui.theme.colorModerate
import br.com.cyrivio.ui.theme.colorUncomfortable
import br.com.cyrivio.ui.theme.colorUnknown

/** Tom semântico de um [StatusPill]. */
enum class StatusTom(val cor: Color) {
    OK(colorComfortable),
    ATENCAO(colorModerate),
    PERIGO(colorUncomfortable),
    INFO(colorInfo),
    NEUTRO(colorUnknown),
}
