/*
 * Fixed colors for comfort levels, information and visual detection. They are top-level values
 * outside the Material scheme, so they stay the same in light and dark themes.
 */
package br.com.cyrivio.ui.theme

import androidx.compose.ui.graphics.Color

// Cores semânticas: níveis de conforto, informação e detecção visual. Tons médios, legíveis
// com texto branco por cima e como texto sobre fundo claro ou escuro.
val colorComfortable = Color(0xFF2E9E5B)
val colorModerate = Color(0xFFE0A100)
val colorUncomfortable = Color(0xFFD93A30)
val colorUnknown = Color(0xFF8A8F98)
val colorInfo = Color(0xFF2F7FD8)
val colorDeteccao = Color(0xFFFFD600)
