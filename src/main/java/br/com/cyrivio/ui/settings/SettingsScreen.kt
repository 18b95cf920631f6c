/*
 * Shows the app settings and writes every change straight to SettingsViewModel. Each preference is
 * a StateFlow collected here, and each control calls the matching setter, so the slider position
 * is the only value the screen holds itself. Stored changes come back through the same StateFlows
 * and recompose the screen. Secao and LinhaSwitch are layout helpers, SelectableRow and the two
 * mounting guides are imported, and the calibration button leaves the screen only by calling
 * onDiagnostico.
 */
package br.com.cyrivio.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.TwoWheeler
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.hilt.navigation.compose.hiltViewModel
import br.com.cyrivio.ui.camera.GuiaMontagemCamera
import br.com.cyrivio.ui.camera.GuiaMoto
import br.com.cyrivio.ui.components.SelectableRow
import br.com.cyrivio.ui.theme.Spacing
import kotlin.math.roundToInt

/**
 * Configurações: sensibilidade, GPS, envio, veículo (com o guia de montagem de cada um),
 * foto automática e o acesso à calibração.
 */
@Composable
fun SettingsScreen(
    onDiagnostico: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // collectAsState on a StateFlow starts from its current value, so the first frame already
    // shows the stored settings.
    val sensitivity by viewModel.sensitivity.collectAsState()
    val highAccuracy by viewModel.highAccuracy.collectAsState()
    val uploadEnabled by viewModel.uploadEnabled.collectAsState()
    val wifiOnly by viewModel.wifiOnly.collectAsState()
    val veiculo by viewModel.veiculo.collectAsState()
    val cameraAuto by viewModel.cameraAuto.collectAsState()
    // O slider anda localmente e grava só ao soltar.
    var sensibilidade by remember(sensitivity) { mutableFloatStateOf(sensitivity) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Text("Configurações", style = MaterialTheme.typography.titleLarge)

        Secao("MEDIÇÃO")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sensibilidade", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // The Slider uses its default 0..1 range, so a value of 0.347 is shown as 34.7
            // rounded, which is 35%.
            Text("${(sensibilidade * 100).roundToInt()}%", style = MaterialTheme.typography.bodyMedium)
        }
        // While dragging, only the local value changes, and the view model receives it once in
        // onValueChangeFinished. The local state is remembered with sensitivity as its key, so any
        // new stored value replaces it.
        Slider(
            value = sensibilidade,
            onValueChange = { sensibilidade = it },
            onValueChangeFinished = { viewModel.setSensitivity(sensibilidade) },
        )
        // A tap passes the new Boolean straight to the view model's setter, and the switch only
        // moves once the stored value comes back through highAccuracy.
        LinhaSwitch("GPS de alta precisão", "Mais preciso, gasta mais bateria.", highAccuracy, viewModel::setHighAccuracy)
        LinhaSwitch(
            "Foto automática",
            "Fotografa a via quando um impacto forte é detectado.",
            cameraAuto,
            viewModel::setCameraAuto,
        )

        Secao("ENVIO")
        LinhaSwitch("Enviar dados", "Envia as medições ao mapa colaborativo.", uploadEnabled, viewModel::setUploadEnabled)
        // Both upload switches are always shown and enabled, and the screen does not link Só com
        // Wi-Fi to Enviar dados.
        LinhaSwitch("Só com Wi-Fi", "Espera uma rede Wi-Fi para enviar.", wifiOnly, viewModel::setWifiOnly)

        Secao("VEÍCULO")
        // Qualquer valor que não seja "moto" mede como carro.
        SelectableRow(
            icone = Icons.Outlined.DirectionsCar,
            titulo = "Carro",
            subtitulo = "Carro, ônibus ou caminhão: mede o conforto da via.",
            selecionado = veiculo != "moto",
            onClick = { viewModel.setVeiculo("carro") },
        )
        // Exactly one vehicle row is ever selected, because the car row tests veiculo != "moto"
        // and this one tests veiculo == "moto". An empty or unknown value therefore shows as
        // Carro.
        SelectableRow(
            icone = Icons.Outlined.TwoWheeler,
            titulo = "Moto",
            subtitulo = "Envia só os impactos dos buracos.",
            selecionado = veiculo == "moto",
            onClick = { viewModel.setVeiculo("moto") },
        )
        // The guide follows the same test, so any value other than "moto" gets the car camera
        // mounting guide.
        if (veiculo == "moto") GuiaMoto() else GuiaMontagemCamera()

        Secao("CÂMERA")
        OutlinedButton(onClick = onDiagnostico, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Outlined.Tune, contentDescription = null)
            Spacer(Modifier.width(Spacing.sm))
            Text("Calibração")
        }
    }
}

@Composable
private fun Secao(titulo: String) {
    // The parent Column's spacedBy still adds Spacing.md above each header, so the gap before a
    // section is 12 dp plus this 8 dp, which makes 20 dp.
    Text(
        titulo,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(top = Spacing.sm),
    )
}

/** A linha inteira é o alvo de toque; o Switch só mostra o estado. */
@Composable
private fun LinhaSwitch(titulo: String, descricao: String, marcado: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable calls onChange with the opposite of marcado, so one tap anywhere on the row flips
    // the setting. Role.Switch lets accessibility services announce the row as a switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = marcado, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(titulo, style = MaterialTheme.typography.bodyLarge)
            Text(
                descricao,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Because onCheckedChange is null, the Switch has no click handling of its own, so a touch
        // on it reaches the row's toggleable and is handled once.
        Switch(checked = marcado, onCheckedChange = null)
    }
}
