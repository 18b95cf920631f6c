/*
 * Shows a fixed introduction of three pages and reports its end through the onFinish callback. One
 * remembered page index drives the animated page content, the indicator dots and the labels and
 * actions of the buttons. The primary button moves the index forward one page at a time and calls
 * onFinish on the last page. The skip button calls onFinish at once from any earlier page.
 */
package br.com.cyrivio.ui.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.cyrivio.ui.theme.Spacing

/** Uma página do onboarding: emoji, título e texto. */
private data class OnboardingPage(val emoji: String, val title: String, val body: String)

/**
 * The order of the list is the order of the pages, starting at index 0. The dot count and the
 * last-page checks come from pages.indices and pages.lastIndex, so adding or removing an entry
 * needs no other change. The list must not be empty, because the first composition reads pages[0].
 */
private val pages = listOf(
    OnboardingPage(
        "\ud83d\uddfa\ufe0f",
        "Meça o conforto do pavimento",
        "O app usa o acelerômetro do seu celular para estimar a qualidade do asfalto enquanto você dirige, associando o resultado à sua localização.",
    ),
    OnboardingPage(
        "\ud83d\udcf1",
        "Posicione o celular corretamente",
        "Use um suporte fixo no painel ou no ar-condicionado. O celular solto no banco ou no colo afeta a leitura dos sensores e reduz a precisão.",
    ),
    OnboardingPage(
        "\u26a0\ufe0f",
        "Entenda as limitações do MVP",
        "Este é um protótipo de estimativa. Velocidade, tipo de veículo e modelo do celular influenciam o resultado. Use como referência relativa, não como laudo técnico de pavimento.",
    ),
)

@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    /**
     * The index survives recomposition but starts again at 0 after a configuration change such as
     * rotation, since remember, unlike rememberSaveable, does not save its value.
     */
    var currentPage by remember { mutableIntStateOf(0) }

    /**
     * SpaceBetween places the top spacer at the top, the page content in the middle and the
     * controls at the bottom.
     */
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(Spacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Spacer(Modifier.height(48.dp))

        // During a transition the lambda can be called with the old index as well as the new one,
        // so the page is read from index rather than from currentPage.
        AnimatedContent(targetState = currentPage, label = "page") { index ->
            val p = pages[index]
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(Spacing.xl),
            ) {
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .padding(0.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(p.emoji, fontSize = 72.sp)
                }
                Text(
                    p.title,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    p.body,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Page indicator dots; the current page is drawn wider
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // Example: with currentPage at 1, dot 1 is 24 dp wide in the primary color and
                // dots 0 and 2 are 8 dp wide in surfaceVariant.
                pages.indices.forEach { i ->
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .size(width = if (i == currentPage) 24.dp else 8.dp, height = 8.dp)
                            .background(
                                if (i == currentPage) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surfaceVariant
                            ),
                    )
                }
            }

            Spacer(Modifier.height(Spacing.xxl))

            // Advances one page until the last index, then calls onFinish, so currentPage stays
            // within 0..pages.lastIndex and pages[index] cannot go out of range.
            Button(
                onClick = {
                    if (currentPage < pages.lastIndex) currentPage++
                    else onFinish()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
            ) {
                // The label uses the same condition as onClick, so it shows "Próximo" on pages 0
                // and 1 and "Começar a usar" on page 2.
                Text(
                    if (currentPage < pages.lastIndex) "Próximo" else "Começar a usar",
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            // The skip button is hidden on the last page, where the primary button already
            // finishes. Its spacer sits in the same branch, so no gap is left when the button is
            // hidden.
            if (currentPage < pages.lastIndex) {
                Spacer(Modifier.height(Spacing.md))
                // Skipping goes straight to onFinish without changing currentPage.
                TextButton(onClick = onFinish) {
                    Text("Pular", style = MaterialTheme.typography.labelLarge)
                }
            }

            Spacer(Modifier.height(Spacing.lg))
        }
    }
}
