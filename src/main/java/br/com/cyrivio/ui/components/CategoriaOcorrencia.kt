/*
 * Defines the fixed set of road-irregularity categories, each bundling an icon, a theme colour and
 * a display label, so UI code can draw any category from its constant alone.
 */
package br.com.cyrivio.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Accessible
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import br.com.cyrivio.ui.theme.colorComfortable
import br.com.cyrivio.ui.theme.colorDeteccao
import br.com.cyrivio.ui.theme.colorInfo
import br.com.cyrivio.ui.theme.colorModerate
import br.com.cyrivio.ui.theme.colorUncomfortable

/**
 * Tipo de ocorrência sobre irregularidades da via (buracos, alagamentos, lixo, etc.),
 * com ícone, cor e rótulo para exibição.
 */
enum class CategoriaOcorrencia(
    val icone: ImageVector,
    val cor: Color,
    val rotulo: String
) {
    BURACO(Icons.Outlined.Warning, colorDeteccao, "Buraco"),
    /**
     * ALAGAMENTO and CALCADA share colorInfo, and LIXO and ENTULHO share colorModerate, so only
     * the icon and label tell these pairs apart.
     */
    ALAGAMENTO(Icons.Outlined.WaterDrop, colorInfo, "Alagamento"),
    LIXO(Icons.Outlined.DeleteOutline, colorModerate, "Lixo"),
    ENTULHO(Icons.Outlined.Construction, colorModerate, "Entulho"),
    MATO(Icons.Outlined.Grass, colorComfortable, "Mato"),
    OBSTRUCAO(Icons.Outlined.Block, colorUncomfortable, "Obstrução"),
    /**
     * The auto-mirrored icon flips horizontally in right-to-left layouts, unlike the other icons.
     */
    CALCADA(Icons.AutoMirrored.Outlined.Accessible, colorInfo, "Calçada")
}
