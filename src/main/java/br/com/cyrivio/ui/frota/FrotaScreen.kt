/*
 * Renders the field-operation screen from the FrotaViewModel state and shows one of three views.
 * With no login it shows the login form. When a vehicle type is set it shows the active-mapping
 * card, and otherwise it shows the buttons that start a mapping, filtered by the user's
 * permissions. Every user action goes straight to a viewModel method, and the screen keeps no
 * state of its own besides the scroll position. The error line, the notice line and the usage help
 * are drawn below whichever view is active.
 */
package br.com.cyrivio.ui.frota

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
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import br.com.cyrivio.ui.components.ComoUsarCard
import br.com.cyrivio.ui.components.OperacaoAtivaCard
import br.com.cyrivio.ui.theme.Spacing

/**
 * Fixed help bullets handed to ComoUsarCard at the bottom of the screen, shown whether or not the
 * user is logged in.
 */
private val comoUsarFrota = listOf(
    "Prenda o celular no suporte e ligue o carregador — a tela pode ficar apagada.",
    "Inicie ao sair para a rua e encerre ao voltar para a base.",
    "Sem sinal, o app continua tentando: um túnel não derruba o mapeamento.",
    "O veículo é o que a secretaria cadastrou com o SEU número de WhatsApp.",
    "Nenhum dado pessoal é enviado — só a posição do veículo em serviço, e a central guarda apenas a rota do dia."
)

@Composable
fun FrotaScreen(viewModel: FrotaViewModel = hiltViewModel()) {
    // Each new FrotaUi emitted by the viewModel recomposes the screen. The helpers below receive
    // this snapshot and the viewModel instead of collecting the state themselves.
    val ui by viewModel.ui.collectAsState()

    // Vertical scrolling keeps the buttons and the help card reachable on short screens or when
    // the keyboard covers part of the form.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Operação em campo", style = MaterialTheme.typography.titleLarge)

        // Login is checked first, so the session header and the mapping views never appear without
        // a session. A non-blank tipo then means a mapping is in progress, and it replaces the
        // start menu.
        if (!ui.logado) {
            LoginCard(ui = ui, viewModel = viewModel)
        } else {
            SessaoCabecalho(ui = ui, viewModel = viewModel)
            if (ui.tipo.isNotBlank()) {
                EmServicoCard(ui = ui, viewModel = viewModel)
            } else {
                MenuMapeamentos(ui = ui, viewModel = viewModel)
            }
        }

        // The error and the notice are independent, so both can show at once, and a blank string
        // hides each one.
        if (ui.erro.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Warning, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
                Spacer(Modifier.width(Spacing.xs))
                Text(ui.erro, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (ui.aviso.isNotBlank()) {
            Text(ui.aviso, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }

        HorizontalDivider()
        ComoUsarCard(comoUsarFrota)
    }
}

@Composable
private fun LoginCard(ui: FrotaUi, viewModel: FrotaViewModel) {
    Text(
        "Entre com o mesmo e-mail e senha do painel web. O cadastro é feito lá pela sua secretaria — o app só abre o que o seu perfil libera.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
    // The fields are controlled: the text comes from ui and each keystroke goes to a viewModel
    // setter. A field therefore only changes once the viewModel emits the updated value.
    OutlinedTextField(
        value = ui.email,
        onValueChange = viewModel::setEmail,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("E-mail") },
        placeholder = { Text("nome@exemplo.example") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true
    )
    OutlinedTextField(
        value = ui.senha,
        onValueChange = viewModel::setSenha,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Senha") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true
    )
    // The button is disabled while ui.entrando is true, which blocks a second login request until
    // the first one finishes. The label also switches to the progress text during that time.
    Button(
        onClick = { viewModel.entrar() },
        modifier = Modifier.fillMaxWidth().height(58.dp),
        enabled = !ui.entrando
    ) {
        Icon(Icons.AutoMirrored.Outlined.Login, contentDescription = null)
        Spacer(Modifier.width(Spacing.sm))
        Text(if (ui.entrando) "Entrando…" else "Entrar", style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun SessaoCabecalho(ui: FrotaUi, viewModel: FrotaViewModel) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // A blank name falls back to a fixed label, so the header is never empty.
                Text(ui.nome.ifBlank { "Sem nome" }, style = MaterialTheme.typography.titleSmall)
                // Without a phone number the header shows a warning in the error color. The start
                // menu states that the vehicle is found through this phone.
                if (ui.telefone.isNotBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Phone, contentDescription = null, modifier = Modifier.size(13.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(3.dp))
                        Text(ui.telefone, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                } else {
                    Text("Sem telefone no cadastro — peça no painel", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Sair only calls the viewModel. The view returns to the login form once the emitted
            // state has logged set to false.
            TextButton(onClick = { viewModel.sair() }) { Text("Sair", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
private fun EmServicoCard(ui: FrotaUi, viewModel: FrotaViewModel) {
    // Maps tipo to an icon: "escolar" gives the school icon and "publico" gives the bus icon.
    // "viatura" and any other value fall through to the car icon.
    val icone = when (ui.tipo) { "escolar" -> Icons.Outlined.School; "publico" -> Icons.Outlined.DirectionsBus; else -> Icons.Outlined.DirectionsCar }
    OperacaoAtivaCard(
        icon = icone,
        tituloPequeno = "MAPEANDO",
        tituloGrande = (ui.rotulo + " " + ui.prefixo).trim(),
        detalhe = "${ui.posicoesEnviadas} posições enviadas · atualizando a cada 15 s",
        textoBotao = "Encerrar mapeamento",
        onClickBotao = { viewModel.encerrar() }
    )
}

@Composable
private fun MenuMapeamentos(ui: FrotaUi, viewModel: FrotaViewModel) {
    Text(
        "O que o seu perfil libera — o veículo é encontrado pelo seu telefone:",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )

    // With an empty permission list the screen shows an explanation card and returns early, so no
    // start button is drawn.
    if (ui.permissoes.isEmpty()) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
        ) {
            Text(
                "Seu usuário ainda não tem aplicativos liberados (perfil sem permissões). Peça ao gestor para liberar no painel em Permissões.",
                modifier = Modifier.padding(14.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall
            )
        }
        return
    }

    // Each button is shown only when pode returns true for its permission constant. ui.iniciando
    // holds the type whose start is pending, and blank means none. For example, iniciando
    // "escolar" turns the school button's label into "Iniciando…" and disables all three buttons
    // until the value is cleared.
    if (viewModel.pode(FrotaViewModel.PERM_PUBLICO)) {
        BotaoMapeamento(
            icone = Icons.Outlined.DirectionsBus,
            texto = "Iniciar mapeamento do transporte público",
            carregando = ui.iniciando == "publico",
            habilitado = ui.iniciando.isBlank(),
            onClick = { viewModel.iniciar("publico") }
        )
    }
    if (viewModel.pode(FrotaViewModel.PERM_ESCOLAR)) {
        BotaoMapeamento(
            icone = Icons.Outlined.School,
            texto = "Iniciar mapeamento do transporte escolar",
            carregando = ui.iniciando == "escolar",
            habilitado = ui.iniciando.isBlank(),
            onClick = { viewModel.iniciar("escolar") }
        )
    }
    if (viewModel.pode(FrotaViewModel.PERM_VIATURA)) {
        BotaoMapeamento(
            icone = Icons.Outlined.DirectionsCar,
            texto = "Iniciar mapeamento da viatura",
            carregando = ui.iniciando == "viatura",
            habilitado = ui.iniciando.isBlank(),
            onClick = { viewModel.iniciar("viatura") }
        )
    }
}

/**
 * Shared full-width start button. Giving the text weight(1f) lets long labels take the remaining
 * width and wrap left-aligned beside the icon.
 */
@Composable
private fun BotaoMapeamento(
    icone: ImageVector,
    texto: String,
    carregando: Boolean,
    habilitado: Boolean,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(62.dp),
        enabled = habilitado
    ) {
        Icon(icone, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        Text(
            if (carregando) "Iniciando…" else texto,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
            textAlign = TextAlign.Start
        )
    }
}
