/*
 * Exposes the operation screen as a navigation destination whose two callbacks push the driver and
 * fleet routes onto the shared controller.
 */
package br.com.cyrivio.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import br.com.cyrivio.ui.operacao.OperacaoScreen

internal class OperacaoScreenRoute(private val navController: NavHostController) :
    @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // No popUpTo or single-top option is set, so each tap pushes a new entry.
        OperacaoScreen(
            onMotorista = { navController.navigate(Screen.Motorista.route) },
            onFrota = { navController.navigate(Screen.Frota.route) },
        )
    }
}
