/*
 * Renders the driver-mode screen from the view model's `ui` state and sends every user action back
 * to that view model. A non-blank `linhaAtiva` picks the branch: an active-trip card with a button
 * to end the trip, or a form with the line code, an optional car prefix and a button to start. The
 * error and notice messages, the divider and the usage tips sit outside that branch, so they
 * appear in both modes.
 */
package br.com.cyrivio.ui.onibus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import br.com.cyrivio.ui.components.ComoUsarCard
import br.com.cyrivio.ui.components.OperacaoAtivaCard
import br.com.cyrivio.ui.theme.Spacing

/**
 * The view model comes from Hilt unless the caller passes one in.
 */
@Composable
fun MotoristaScreen(viewModel: MotoristaViewModel = hiltViewModel()) {
    // `collectAsState` subscribes to the state flow, so every new emission recomposes the screen
    // with fresh values.
    val ui by viewModel.ui.collectAsState()
    // Only `linhaAtiva` decides the mode, and a whitespace-only value counts as no trip.
    val emViagem = ui.linhaAtiva.isNotBlank()

    // `verticalScroll` comes before `padding` in the chain, so the padding sits inside the
    // scrollable area and scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Modo motorista", style = MaterialTheme.typography.titleLarge)

        if (emViagem) {
            // `subtitulo` is null when the prefix is blank, and a prefix of "52045" shows as
            // "Carro 52045". With `posicoesEnviadas` at 12, the detail reads "12 posições enviadas
            // · atualizando a cada 15 s".
            OperacaoAtivaCard(
                icon = Icons.Outlined.DirectionsBus,
                tituloPequeno = "EM VIAGEM",
                tituloGrande = ui.linhaAtiva,
                subtitulo = ui.prefixo.takeIf { it.isNotBlank() }?.let { "Carro $it" },
                detalhe = "${ui.posicoesEnviadas} posições enviadas · atualizando a cada 15 s",
                textoBotao = "Encerrar viagem",
                onClickBotao = { viewModel.encerrarViagem() },
            )
        } else {
            Text(
                "Informe o código da linha que a central passou. Enquanto a viagem estiver ativa, os passageiros veem este ônibus no mapa e recebem a previsão de chegada.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Text is uppercased before it reaches `setCodigo`, so the state holds an uppercase
            // code even if the keyboard ignores the capitalization hint. The field turns red
            // whenever `erro` is non-blank, whatever that error refers to.
            OutlinedTextField(
                value = ui.codigo,
                onValueChange = { viewModel.setCodigo(it.uppercase()) },
                label = { Text("Código da linha") },
                placeholder = { Text("Ex.: DC-215") },
                singleLine = true,
                isError = ui.erro.isNotBlank(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                modifier = Modifier.fillMaxWidth(),
            )
            // The prefix goes to the state exactly as typed, and leaving it empty is allowed.
            OutlinedTextField(
                value = ui.prefixo,
                onValueChange = { viewModel.setPrefixo(it) },
                label = { Text("Prefixo do carro (opcional)") },
                placeholder = { Text("Ex.: 52045") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The button is disabled while `enviando` is true, which blocks repeated
            // `assumirLinha` calls during a request.
            Button(
                onClick = { viewModel.assumirLinha() },
                enabled = !ui.enviando,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp),
            ) {
                // The icon has no content description because the text beside it already labels
                // the button.
                Icon(Icons.Outlined.PlayArrow, null)
                Spacer(Modifier.width(Spacing.sm))
                Text(if (ui.enviando) "Entrando…" else "Iniciar viagem",
                     style = MaterialTheme.typography.titleMedium)
            }
        }

        // This row sits outside the trip/form branch, so errors show in either mode, including
        // after `encerrarViagem`.
        if (ui.erro.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Warning, null, Modifier.size(16.dp),
                     tint = MaterialTheme.colorScheme.error)
                Spacer(Modifier.width(Spacing.xs))
                Text(ui.erro, color = MaterialTheme.colorScheme.error,
                     style = MaterialTheme.typography.bodySmall)
            }
        }
        // The notice is checked separately from the error, so both can appear at once.
        if (ui.aviso.isNotBlank()) {
            Text(ui.aviso, color = MaterialTheme.colorScheme.primary,
                 style = MaterialTheme.typography.bodySmall)
        }

        HorizontalDivider()
        // The usage tips are fixed strings and are shown in both modes.
        ComoUsarCard(
            listOf(
                "Prenda o celular no suporte e ligue o carregador — a tela pode ficar apagada.",
                "Inicie a viagem ao sair da garagem e encerre ao terminar o turno.",
                "Sem sinal, o app continua tentando: a viagem não cai por causa de um túnel.",
                "Nenhum dado pessoal é enviado — só a posição do veículo em serviço.",
            ),
        )
    }
}
