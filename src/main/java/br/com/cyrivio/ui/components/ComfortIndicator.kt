/*
 * Maps comfort levels to theme colours and draws them as a circular badge. ComfortIndicator takes
 * its target colour from the color() extension and animates toward it. Inside a clipped circle it
 * stacks the level's emoji, an optional score and the label, with every font size scaled from the
 * circle's diameter.
 */
package br.com.cyrivio.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.ui.theme.CyriVioTheme
import br.com.cyrivio.ui.theme.Spacing
import br.com.cyrivio.ui.theme.colorComfortable
import br.com.cyrivio.ui.theme.colorModerate
import br.com.cyrivio.ui.theme.colorUncomfortable
import br.com.cyrivio.ui.theme.colorUnknown

/**
 * Each of the four levels gets its own theme colour, with UNKNOWN mapped to colorUnknown.
 */
fun ComfortLevel.color(): Color = when (this) {
    ComfortLevel.COMFORTABLE -> colorComfortable
    ComfortLevel.MODERATE -> colorModerate
    ComfortLevel.UNCOMFORTABLE -> colorUncomfortable
    ComfortLevel.UNKNOWN -> colorUnknown
}

/**
 * Indicador circular do nível de conforto: cor animada, emoji, score e rótulo.
 */
@Composable
fun ComfortIndicator(
    level: ComfortLevel,
    score: Int?,
    modifier: Modifier = Modifier,
    size: Dp = 180.dp
) {
    // When level changes between recompositions, the fill fades to the new colour over 500 ms
    // instead of jumping.
    val color by animateColorAsState(
        targetValue = level.color(),
        animationSpec = tween(durationMillis = 500),
        label = "comfort_color"
    )

    // clip comes before background so the fill is painted inside the circle; in the other order
    // the background would draw as a square.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Text sizes are fractions of the diameter read as sp: at the default 180 dp the emoji
            // is 45 sp, the score 39.6 sp and the label 16.2 sp.
            Text(
                text = level.emoji,
                fontSize = (size.value * 0.25f).sp
            )
            // With a null score the number row is left out, and the column centres only the emoji
            // and label.
            if (score != null) {
                Text(
                    text = "$score",
                    fontSize = (size.value * 0.22f).sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
            }
            // Horizontal padding keeps the label away from the circle's curved edge.
            Text(
                text = level.label,
                color = Color.White.copy(alpha = 0.9f),
                fontSize = (size.value * 0.09f).sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = Spacing.sm)
            )
        }
    }
}

/**
 * Renders a comfortable level with score 82 at the default 180 dp size.
 */
@Preview(showBackground = true)
@Composable
private fun ComfortIndicatorPreview() {
    CyriVioTheme {
        ComfortIndicator(level = ComfortLevel.COMFORTABLE, score = 82)
    }
}
