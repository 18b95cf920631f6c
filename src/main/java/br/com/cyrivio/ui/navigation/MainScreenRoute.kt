/*
 * Renders the main screen as a navigation destination and maps its four callbacks onto the shared
 * controller. Settings, visual inspection and comfort are plain pushes onto the back stack, while
 * stats uses the tab-style options below.
 */
package br.com.cyrivio.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import br.com.cyrivio.ui.main.MainScreen

internal class MainScreenRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        MainScreen(
            onAbrirConfiguracoes = { navController.navigate(Screen.Settings.route) },
            onIniciarInspecaoVisual = { navController.navigate(Screen.InspecaoVisual.route) },
            onIniciarConforto = { navController.navigate(Screen.Conforto.route) },
            onOpenStats = {
                navController.navigate(Screen.Stats.route) {
                    // Clears everything above the graph's start destination and saves those
                    // entries' state, so repeated stats visits don't pile up.
                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    // Brings back state saved for stats by an earlier popUpTo, and single-top
                    // stops a duplicate entry.
                    restoreState = true
                }
            },
        )
    }
}
