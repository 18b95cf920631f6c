/*
 * Sets the activity's Compose content inside the app theme and picks one of two stages: the
 * onboarding, shown until its onFinish callback flips a saved flag, then the navigation host. The
 * host pairs a bottom bar of six top-level tabs with a NavHost whose routes cover those tabs and
 * the screens reached from them. One NavController, remembered in CyriVioNavHost, is shared by the
 * bar, by the route objects that receive it, and by the back stack state that the bar reads to
 * mark the selected tab.
 */
package br.com.cyrivio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import br.com.cyrivio.ui.diagnostico.DiagnosticoScreen
import br.com.cyrivio.ui.frota.FrotaScreen
import br.com.cyrivio.ui.history.HistoryScreen
import br.com.cyrivio.ui.mapview.MapScreen
import br.com.cyrivio.ui.navigation.ConfortoScreenRoute
import br.com.cyrivio.ui.navigation.InspecaoVisualScreenRoute
import br.com.cyrivio.ui.navigation.MainScreenRoute
import br.com.cyrivio.ui.navigation.OperacaoScreenRoute
import br.com.cyrivio.ui.navigation.Screen
import br.com.cyrivio.ui.navigation.SettingsScreenRoute
import br.com.cyrivio.ui.onboarding.OnboardingScreen
import br.com.cyrivio.ui.onibus.MotoristaScreen
import br.com.cyrivio.ui.stats.StatsScreen
import br.com.cyrivio.ui.theme.CyriVioTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * The annotation names ComponentActivity as the real base class, reached through
 * Hilt_MainActivity. This is what lets hiltViewModel() inside the screens obtain injected view
 * models.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CyriVioTheme {
                // A apresentação abre o app a cada início; ao concluir, segue para o Início.
                var emApresentacao by rememberSaveable { mutableStateOf(true) }
                // rememberSaveable keeps the flag through rotation and saved-state restore, so a
                // configuration change does not bring back an onboarding that was already
                // finished.
                if (emApresentacao) OnboardingScreen(onFinish = { emApresentacao = false })
                else CyriVioNavHost()
            }
        }
    }
}

/** Destinos de topo, na barra inferior. */
private val abas = listOf(
    Screen.Home to Icons.Filled.Home,
    Screen.Operacao to Icons.Filled.DirectionsBus,
    Screen.Map to Icons.Filled.Map,
    Screen.History to Icons.Filled.History,
    Screen.Stats to Icons.Filled.BarChart,
    Screen.Settings to Icons.Filled.Settings,
)

@Composable
private fun CyriVioNavHost() {
    val navController = rememberNavController()
    // Reading the back stack entry as state recomposes the bar on every navigation, which keeps
    // the selected tab in step with the screen.
    val atual by navController.currentBackStackEntryAsState()
    // The Scaffold's inner padding goes to the NavHost, so screen content stays clear of the
    // bottom bar.
    Scaffold(
        bottomBar = {
            NavigationBar {
                // A tab is selected only when the current route string equals its own. Screens
                // outside the list, such as Conforto or Frota, leave every tab unselected.
                abas.forEach { (tela, icone) ->
                    NavigationBarItem(
                        selected = atual?.destination?.route == tela.route,
                        // Navegação em abas, como o onOpenStats do Início.
                        onClick = {
                            navController.navigate(tela.route) {
                                // Popping to the start destination with saveState keeps at most
                                // one tab above Home and stores the popped tab's stack.
                                // restoreState brings that stack back later, and launchSingleTop
                                // stops a second copy when the current tab is tapped again. For
                                // example, Home then Map then History leaves the stack as Home,
                                // History, with Map's state saved.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(icone, contentDescription = null) },
                        label = { Text(tela.label, maxLines = 1, style = MaterialTheme.typography.labelSmall) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(navController, startDestination = Screen.Home.route, modifier = Modifier.padding(padding)) {
            // As classes de rota são chamadas por invoke tipado: o compilador do Compose não gera
            // a ponte genérica de Function4 para uma classe que estende um tipo @Composable.
            val home = MainScreenRoute(navController)
            // The route objects are built once per run of the graph builder, and all of them get
            // the same NavController, so they navigate on the shared back stack.
            val conforto = ConfortoScreenRoute(navController)
            val inspecao = InspecaoVisualScreenRoute(navController)
            val operacao = OperacaoScreenRoute(navController)
            val settings = SettingsScreenRoute(navController)
            // Inside composable, this is the animated content scope and it is the back stack
            // entry; both are handed to the route object.
            composable(Screen.Home.route) { home(this, it) }
            composable(Screen.Conforto.route) { conforto(this, it) }
            composable(Screen.InspecaoVisual.route) { inspecao(this, it) }
            composable(Screen.Operacao.route) { operacao(this, it) }
            composable(Screen.Settings.route) { settings(this, it) }
            // These screens take no NavController, so they cannot navigate on their own.
            composable(Screen.Motorista.route) { MotoristaScreen() }
            composable(Screen.Frota.route) { FrotaScreen() }
            composable(Screen.Map.route) { MapScreen() }
            composable(Screen.History.route) { HistoryScreen() }
            composable(Screen.Stats.route) { StatsScreen() }
            composable(Screen.Diagnostico.route) { DiagnosticoScreen() }
        }
    }
}
