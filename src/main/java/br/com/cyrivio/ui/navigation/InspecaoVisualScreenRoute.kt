package br.com.cyrivio.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.cyrivio.ui.main.InspecaoVisualScreen

internal class InspecaoVisualScreenRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // popBackStack returns a Boolean. Its result is discarded, so a failed pop does nothing
        // here.
        InspecaoVisualScreen(onVoltar = { navController.popBackStack() })
    }
}
