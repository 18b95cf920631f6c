/*
 * Screen that drives a vibration-based comfort measurement through MainViewModel. On entry it
 * turns the camera mode off, waits for the view model to confirm, then asks for location
 * permission, plus notifications where that permission exists. The launcher's result is the only
 * place where measurement starts. While shown, the screen renders the view model's flows (live
 * level, last score, session and stored counts, speed) and picks a start or stop button from
 * isRunning. Leaving through the back arrow stops the measurement first.
 */
package br.com.cyrivio.ui.main

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import br.com.cyrivio.domain.model.ComfortLevel
import br.com.cyrivio.ui.components.ComfortIndicator
import br.com.cyrivio.ui.components.StatDisplay
import br.com.cyrivio.ui.theme.Spacing
import br.com.cyrivio.util.toKmh
import kotlinx.coroutines.flow.first

/**
 * Tela de CONFORTO DO PAVIMENTO.
 *
 * Medição só por vibração (acelerômetro + GPS), sem câmera: nível de conforto ao vivo,
 * score da última leitura, leituras da sessão e do banco, e velocidade atual.
 */
@Composable
fun ConfortoScreen(
    onBack: () -> Unit,
    viewModel: MainViewModel = hiltViewModel(),
) {
    val isRunning by viewModel.isRunning.collectAsState()
    val currentLevel by viewModel.currentLevel.collectAsState()
    val lastReading by viewModel.lastReading.collectAsState()
    val readingCount by viewModel.readingCount.collectAsState()
    val totalReadings by viewModel.totalReadings.collectAsState()
    val speedMs by viewModel.currentSpeedMs.collectAsState()
    // This uses plain remember, so the denial message resets to false when the screen leaves
    // composition or the activity is recreated, and stays false until the next permission result.
    var permissionDenied by remember { mutableStateOf(false) }

    // Localização; no Android 13+ também notificações (pedidas, não exigidas).
    val permissions =
        buildList {
            // Only fine location decides the outcome. Notification permission is part of the same
            // request, but its answer is ignored.
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.toTypedArray()
    // The result is checked with != true, so a missing entry counts as denied, the same as an
    // explicit refusal. Only a grant calls startMeasurement.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        permissionDenied = results[Manifest.permission.ACCESS_FINE_LOCATION] != true
        if (!permissionDenied) viewModel.startMeasurement()
    }

    // Ao entrar: desliga a câmera, espera cameraTempoReal ficar false e só então pede as
    // permissões; a medição começa no retorno do launcher.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the screen enters composition and reads
        // isRunning at that moment. Returning to a measurement that is already running therefore
        // skips the camera switch and the permission prompt.
        if (!isRunning) {
            viewModel.setCameraTempoReal(false)
            // first suspends until the predicate accepts a value. If it never does, the permission
            // request is never launched; leaving the screen cancels the wait.
            viewModel.cameraTempoReal.first(ConfortoNegacao()::invoke)
            launcher.launch(permissions)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Sair pela seta também encerra a coleta.
            IconButton(onClick = { viewModel.stopMeasurement(); onBack() }) {
                Icon(Icons.Outlined.ArrowBack, contentDescription = "Voltar")
            }
            Text(
                "CONFORTO DO PAVIMENTO",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
        }

        Spacer(Modifier.height(Spacing.xl))
        // Sem leitura válida agora (nível UNKNOWN), o score antigo não aparece.
        ComfortIndicator(
            level = currentLevel,
            score = lastReading?.comfortScore?.takeIf { currentLevel != ComfortLevel.UNKNOWN },
        )
        Spacer(Modifier.height(Spacing.md))
        Text(
            when {
                permissionDenied -> "Permissão negada — a localização é necessária."
                isRunning -> "Medição ativa"
                else -> "Medição parada"
            },
            color = if (permissionDenied) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(Spacing.xl))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // %.0f rounds to a whole number in the default locale; a speed of 12.6 km/h shows as
            // 13.
            StatDisplay(
                valor = "%.0f".format(speedMs.toKmh()),
                rotulo = "km/h",
                estilo = MaterialTheme.typography.headlineMedium,
            )
            StatDisplay(
                valor = "$readingCount",
                rotulo = "leituras da sessão",
                estilo = MaterialTheme.typography.headlineMedium,
            )
            // This is the size of the list the view model exposes, not a separate database count.
            StatDisplay(
                valor = "${totalReadings.size}",
                rotulo = "leituras salvas",
                estilo = MaterialTheme.typography.headlineMedium,
            )
        }

        Spacer(Modifier.height(Spacing.xl))
        // isRunning alone picks the button, so the label follows the view model even when
        // measurement stops somewhere else.
        if (isRunning) {
            // Stopping here keeps the user on this screen; only the back arrow also navigates
            // away.
            Button(
                onClick = { viewModel.stopMeasurement() },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                Icon(Icons.Outlined.Stop, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Parar medição")
            }
        } else {
            Button(
                onClick = { launcher.launch(permissions) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                Icon(Icons.Outlined.PlayArrow, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Iniciar medição")
            }
        }
        Spacer(Modifier.height(Spacing.md))
        Text(
            "Deixe o celular firme no suporte. Cada trecho de 2 s com velocidade e GPS bons vira uma leitura.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
