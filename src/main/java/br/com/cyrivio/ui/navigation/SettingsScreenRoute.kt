/*
 * Exposes the settings screen as a composable navigation destination whose one callback pushes the
 * diagnostics route onto the controller's stack.
 */
package br.com.cyrivio.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.cyrivio.ui.settings.SettingsScreen

internal class SettingsScreenRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // No back callback is passed, so leaving settings depends on the host's default back
        // handling.
        SettingsScreen(onDiagnostico = { navController.navigate(Screen.Diagnostico.route) })
    }
}
